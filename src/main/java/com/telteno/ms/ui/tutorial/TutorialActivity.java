/*
 * Shows an HTML tutorial from the app's assets in a WebView and sends the user on to the login,
 * account-creation or main screen depending on which action the page reports. onCreate configures
 * the WebView, registers WebAppInterface under the name "Android" and loads the tutorial index
 * page. When that page finishes loading, the client reveals the view, hides the loader and calls
 * the page's start() function with localized texts and brand colors. The bridge methods and the
 * Back key each start the next screen, forwarding the scanning and upgrade flags from the
 * launching intent, and then finish this activity. A page load error simply closes the activity.
 */
package com.telteno.ms.ui.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.MainActivity;
import com.telteno.ms.ui.UiHelper;
import com.telteno.ms.ui.safelogin.SafeLoginActivity;

public class TutorialActivity extends FragmentActivity {

  /**
   * Methods here are called by the page's script as Android.newUser(), Android.oldUser() and so
   * on; WebView invokes them on a background thread, not on the main thread.
   */
  public class WebAppInterface {
    private TutorialActivity activity = TutorialActivity.this;

    // Messages logged by the page are ignored
    @JavascriptInterface
    public void log(String msg) {}

    @JavascriptInterface
    public void newUser() {
      // The event is tracked before the isFinishing check, so a tap is counted even when the
      // activity is already closing.
      TrackingHelper.getInstance().trackEvent(30, "create_account");

      // Launch account creation screen
      if (!activity.isFinishing()) {
        // The isFinishing guard keeps a second tap, or a tap after Back, from launching another
        // screen; the application context only addresses the Intent, while startActivity runs on
        // the activity, so no new-task flag is needed.
        Intent intent = new Intent(MobileSecurityApplication.getInstance(), SafeLoginActivity.class);

        // true selects account creation here; oldUser builds the same Intent with false to select
        // login.
        intent.putExtra("safe.create.account", true);
        intent.putExtra("safe.start.main.on.back", true);
        // Both flags are copied from the launching intent and default to false when absent.
        intent.putExtra(
            "intent_start_scanning",
            activity.getIntent().getBooleanExtra("intent_start_scanning", false));
        intent.putExtra(
            "intent_show_upgrade_view",
            activity.getIntent().getBooleanExtra("intent_show_upgrade_view", false));
        activity.startActivity(intent);
        // Finishing removes the tutorial from the back stack, so Back from the next screen does
        // not return here.
        activity.finish();
      }
    }

    @JavascriptInterface
    public void oldUser() {
      TrackingHelper.getInstance().trackEvent(30, "login");

      // Launch login screen
      if (!activity.isFinishing()) {
        Intent intent = new Intent(MobileSecurityApplication.getInstance(), SafeLoginActivity.class);

        intent.putExtra("safe.create.account", false);
        intent.putExtra("safe.start.main.on.back", true);
        intent.putExtra(
            "intent_start_scanning",
            activity.getIntent().getBooleanExtra("intent_start_scanning", false));
        intent.putExtra(
            "intent_show_upgrade_view",
            activity.getIntent().getBooleanExtra("intent_show_upgrade_view", false));
        activity.startActivity(intent);
        activity.finish();
      }
    }

    @JavascriptInterface
    public void skipLogin() {
      TrackingHelper.getInstance().trackEvent(30, "skip");
      // openMainScreen does its own isFinishing check, so no guard is needed here.
      openMainScreen(activity);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_welcome);
    UiHelper.resetAndOpenSplash(this);

    WebView webView = (WebView) findViewById(R.id.web_view);
    webView.getSettings().setAllowFileAccess(false);
    webView.getSettings().setAllowContentAccess(false);
    webView.setWebViewClient(
        new WebViewClient() {
          @Override
          public void onPageFinished(WebView view, String url) {
            // onPageFinished can fire for other URLs as well; only the tutorial index triggers
            // start(), so it runs once per load of that page.
            if ("file:///android_asset/tutorial/index.html".equals(url)) {
              // Show loaded page
              findViewById(R.id.web_view).setVisibility(View.VISIBLE);
              // The view becomes visible only after the page has loaded, and the loader layout
              // covers the wait until then.
              findViewById(R.id.loader_layout).setVisibility(View.GONE);

              // Start tutorial
              String expr =
                  String.format(
                      "javascript:start(\"ANDROID\", \"%s\", \"%s\", "
                          + "\"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\", "
                          + "\"%s\", \"%s\", \"%s\", \"%s\", \"%s\", %b)",
                      getString(R.string.app_name),
                      getString(com.telteno.ms.ui.R.string.tutorial_sync_title, "My F-Secure"),
                      getString(com.telteno.ms.ui.R.string.tutorial_sync_body, "My F-Secure"),
                      getString(com.telteno.ms.ui.R.string.tutorial_browsing_title),
                      getString(com.telteno.ms.ui.R.string.tutorial_browsing_body, "My F-Secure"),
                      getString(com.telteno.ms.ui.R.string.tutorial_app_title),
                      getString(com.telteno.ms.ui.R.string.tutorial_app_body, "My F-Secure"),
                      getString(com.telteno.ms.ui.R.string.tutorial_features_title),
                      getString(com.telteno.ms.ui.R.string.tutorial_features_body),
                      String.format(
                          "#%06X",
                          0xFFFFFF & getResources().getColor(com.telteno.ms.ui.R.color.brand_text)),
                      String.format(
                          "#%06X",
                          0xFFFFFF
                              & getResources()
                                  .getColor(com.telteno.ms.ui.R.color.brand_text_highlight)),
                      String.format(
                          "#%06X",
                          0xFFFFFF & getResources().getColor(com.telteno.ms.ui.R.color.brand_blue)),
                      String.format(
                          "#%06X",
                          0xFFFFFF
                              & getResources()
                                  .getColor(com.telteno.ms.ui.R.color.brand_blue_dark)),
                      String.format(
                          "#%06X",
                          0xFFFFFF
                              & getResources()
                                  .getColor(com.telteno.ms.ui.R.color.brand_blue_highlight)),
                      new Boolean(false));

              // The javascript: URL runs start() in the loaded page with "ANDROID", nine resource
              // strings, five colors and false; each color drops its alpha byte through the
              // 0xFFFFFF mask, so 0xFF0A6EBE becomes "#0A6EBE".
              webView.loadUrl(expr);
            }
          }

          @Override
          public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // On a load error the activity finishes without opening any other screen.
            finish();
          }
        });
    webView.setHorizontalScrollBarEnabled(false);

    // Enable java scripting
    webView.getSettings().setJavaScriptEnabled(true);

    // Add interface for UI to call
    webView.addJavascriptInterface(new WebAppInterface(), "Android");

    // Load UI
    webView.loadUrl("file:///android_asset/tutorial/index.html");

    // Transparent background
    webView.setBackgroundColor(0x00000000);
  }

  /**
   * openMainScreen starts MainActivity and finishes this activity before the default Back handling
   * runs.
   */
  @Override
  public void onBackPressed() {
    // Back skips the tutorial and opens the main screen
    openMainScreen(this);

    super.onBackPressed();

    // Back is tracked with the same "skip" label as skipLogin, so both ways of skipping count
    // together.
    TrackingHelper.getInstance().trackEvent(30, "skip");
  }

  /**
   * Static so that the bridge can call it with the activity. The upgrade flag wins over scanning:
   * if both are true in the launching intent, only "intent_show_upgrade_view" is forwarded.
   */
  public static void openMainScreen(Activity activity) {
    // Prevent opening main window multiple times
    if (activity.isFinishing()) {
      // A second call, for example Back after skipLogin, returns here and does not open a second
      // MainActivity.
      return;
    }

    // Get extras for main activity
    String extra = null;
    if (activity.getIntent().getBooleanExtra("intent_show_upgrade_view", false)) {
      extra = "intent_show_upgrade_view";
    } else if (activity.getIntent().getBooleanExtra("intent_start_scanning", false)) {
      extra = "intent_start_scanning";
    }

    // Start main activity
    Intent intent = new Intent(MobileSecurityApplication.getInstance(), MainActivity.class);
    if (extra != null) {
      // The forwarded extra reuses the flag's own name as its key, with the value true.
      intent.putExtra(extra, true);
    }
    activity.startActivity(intent);
    activity.finish();
  }
}
