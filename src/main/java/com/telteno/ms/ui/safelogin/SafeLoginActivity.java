/*
 * Sign-in screen driven by a view model that survives recreation and holds the first launch
 * intent, the login state, the UI state and the JavaScript interface. onCreate fills these once,
 * observes uiState to switch the loading, error and web panels, and loads the start page. The
 * WebView client passes every navigation to handleRedirect. handleRedirect closes on abort and
 * shows the error on an error code. On a URL carrying a user UUID or client credentials, it stores
 * the settings, applies the consent, starts WelcomeScreenActivity and finishes with RESULT_OK.
 */
package com.telteno.ms.ui.safelogin;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import app.scan.ProtectionManager;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.ui.UiHelper;
import com.telteno.ms.ui.WelcomeScreenActivity;
import com.telteno.ms.ui.tutorial.TutorialActivity;

import java.util.HashMap;

/**
 * Safe account sign-in in a WebView. The page ends by redirecting to a URL whose query carries
 * the account data; that data is stored in the settings and activation goes on in the welcome
 * screen. A redirect with an error code shows the error panel, an aborted one closes the screen.
 */
public class SafeLoginActivity extends TrackableActivity implements View.OnClickListener {
    private SafeLoginViewModel viewModel;
    /**
     * Created lazily by loadStartPage, reused by try again, and destroyed in onDestroy.
     */
    private WebView webView;
    private FrameLayout container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.lockOrientationForTablet(this);
        setContentView(R.layout.activity_login);
        container = findViewById(R.id.scroll_view);
        findViewById(R.id.try_again_button).setOnClickListener(this);

        viewModel = new ViewModelProvider(this).get(SafeLoginViewModel.class);
        // Only the first creation sets these fields. After recreation the view model keeps the
        // original intent and login state.
        if (viewModel.launchIntent == null) {
            viewModel.launchIntent = getIntent();
            viewModel.loginState = resolveLoginState(getIntent());
        }
        // LiveData hands a newly started observer the current value, so the panels are restored
        // right after recreation.
        viewModel.uiState.observe(this, new Observer<SafeLoginCommon.UiState>() {
            @Override
            public void onChanged(SafeLoginCommon.UiState state) {
                showState(state);
            }
        });
        // The start page is loaded on every creation, including after recreation, because the
        // WebView is not kept.
        loadStartPage();
    }

    /**
     * Checks run in priority order: switch user beats relogin, and relogin beats a stored UUID.
     * With no extras and no stored UUID the result is STATE_LOGIN.
     */
    private static SafeLoginCommon.SafeLoginState resolveLoginState(Intent intent) {
        if (intent.getBooleanExtra("safe.switchuser", false)) {
            return SafeLoginCommon.SafeLoginState.STATE_SWITCH_USER;
        }
        // a relogin with a code already entered only fetches the client credentials
        if (intent.getBooleanExtra("safe.isrelogin", false)) {
            return SafeLoginCommon.SafeLoginState.STATE_UPGRADE_TO_GET_CCR_CREDENTIALS;
        }
        if (!TextUtils.isEmpty(ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.SAFE_USER_UUID))) {
            return SafeLoginCommon.SafeLoginState.STATE_UPGRADE;
        }
        return SafeLoginCommon.SafeLoginState.STATE_LOGIN;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void loadStartPage() {
        String url = viewModel.getStartUrl();
        // An empty start URL goes straight to the error state. Try again repeats the same lookup.
        if (TextUtils.isEmpty(url)) {
            viewModel.uiState.setValue(SafeLoginCommon.UiState.ERROR);
            return;
        }
        viewModel.uiState.setValue(SafeLoginCommon.UiState.LOADING);
        if (webView == null) {
            webView = new WebView(this);
            // -1 is MATCH_PARENT, so the WebView fills the container in both directions.
            webView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            webView.getSettings().setJavaScriptEnabled(true);
            // The page script reaches the interface under the name RAC.
            webView.addJavascriptInterface(viewModel.javaScriptInterface, "RAC");
            CookieManager.getInstance().setAcceptCookie(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Returning true cancels the navigation because handleRedirect has already
                    // acted on it.
                    return handleRedirect(request.getUrl().toString());
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Covers loads that do not pass through shouldOverrideUrlLoading, such as the
                    // one started by loadUrl. A handled URL is stopped before it renders.
                    if (handleRedirect(url)) {
                        view.stopLoading();
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Only LOADING moves to LOADED, so a page finishing after an error keeps the
                    // error panel.
                    if (viewModel.uiState.getValue() == SafeLoginCommon.UiState.LOADING) {
                        viewModel.uiState.setValue(SafeLoginCommon.UiState.LOADED);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Any reported error switches to the error panel, and try again reloads the
                    // start page.
                    viewModel.uiState.setValue(SafeLoginCommon.UiState.ERROR);
                }
            });
            container.addView(webView);
        }
        webView.loadUrl(url);
    }

    /**
     * Acts on a URL that ends the sign-in; other URLs load normally.
     */
    private boolean handleRedirect(String url) {
        // An abort goes through onBackPressed, so the start-main-on-back extra is honoured here
        // too. The activity finishes without setting a result, so the caller gets RESULT_CANCELED.
        if (SafeLoginUrlUtility.isAborted(url)) {
            onBackPressed();
            return true;
        }
        // An error redirect keeps the activity open and shows the URL's error description in the
        // error view.
        if (SafeLoginUrlUtility.getErrorCode(url) != null) {
            ((TextView) findViewById(R.id.error_view)).setText(SafeLoginUrlUtility.getErrorDescription(url));
            viewModel.uiState.setValue(SafeLoginCommon.UiState.ERROR);
            return true;
        }
        HashMap<ApplicationSettings.Key, Object> settings = SafeLoginUrlUtility.buildSettingsFromUrl(url, viewModel.loginState);
        // A URL with neither a UUID nor client credentials is an ordinary page and loads as usual.
        if (!settings.containsKey(ApplicationSettings.Key.SAFE_USER_UUID) && !SafeLoginUrlUtility.hasClientCredentials(url)) {
            return false;
        }
        // Steps run in order: the account settings are stored, the consent is applied to the
        // engine, the view model is told of the redirect, and only then is the welcome screen
        // started.
        ApplicationSettings.isBatchEditing().putAll(settings);
        ProtectionManager.getInstance().getEngine().applySettings(SafeLoginUrlUtility.buildDeviceDataConsent(url));
        SafeLoginViewModel.onLoginRedirect(url);
        Intent intent = new Intent(getApplicationContext(), WelcomeScreenActivity.class);
        // Both flags are forwarded from this activity's current intent to the welcome screen.
        intent.putExtra("intent_start_scanning", getIntent().getBooleanExtra("intent_start_scanning", false));
        intent.putExtra("intent_show_upgrade_view", getIntent().getBooleanExtra("intent_show_upgrade_view", false));
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
        return true;
    }

    private void showState(SafeLoginCommon.UiState state) {
        // LOADED shows only the web container. LOADING shows the loading and progress views. ERROR
        // shows the loading view, the error text and the try again button.
        boolean loaded = state == SafeLoginCommon.UiState.LOADED;
        boolean error = state == SafeLoginCommon.UiState.ERROR;
        container.setVisibility(loaded ? View.VISIBLE : View.GONE);
        findViewById(R.id.loading_view).setVisibility(loaded ? View.GONE : View.VISIBLE);
        findViewById(R.id.progress_view).setVisibility(state == SafeLoginCommon.UiState.LOADING ? View.VISIBLE : View.GONE);
        findViewById(R.id.error_view).setVisibility(error ? View.VISIBLE : View.GONE);
        findViewById(R.id.try_again_button).setVisibility(error ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        // try again
        loadStartPage();
    }

    @Override
    public void onBackPressed() {
        // Opens the main screen first when the extra asks for it, then lets the default back
        // handling finish this activity.
        if (getIntent().getBooleanExtra("safe.start.main.on.back", false)) {
            TutorialActivity.openMainScreen(this);
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The WebView is detached from the container before it is destroyed.
        if (webView != null) {
            container.removeView(webView);
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public final String getScreenName() {
        return "safe_login_activity";
    }
}
