package com.telteno.ms.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.tutorial.TutorialActivity;

import app.scan.ActivationCodeValidator;
import app.scan.ActivationState;
import app.scan.PendingRequest;

/**
 * Login view based on WebView.
 */
@Deprecated
public class CleverBridgeLoginActivity extends FragmentActivity implements View.OnClickListener, Handler.Callback
{
	/** Message dedicated to recreate webview after error. */
	private static final int RECREATE_VIEW_MESSAGE = 100;

	/** Message dedicated to store the detected activation code. */
	private static final int REDIRECT_MESSAGE = 101;

	/** Message dedicated to replace this activity with the welcome screen. */
	private static final int MAIN_ACTIVITY_START_MESSAGE = 102;

	/** Initial state. */
	private static final int STATE_INITIAL = 0;

	/** Loading state (show loading ring). */
	private static final int STATE_LOADING = 1;

	/** Loaded state (show web-view). */
	private static final int STATE_LOADED = 2;

	/** Activation code have been detected in web-view intent. */
	private static final int STATE_ACTIVATION = 3;

	/** Error state (show error description and "try again" button). */
	private static final int STATE_ERROR = 600;

	/** Key for loading state. */
	private static final String LOADING_STATE_KEY = "loading_state";

	/** Main handler. */
	private Handler handler;

	/** Web-view. */
	private WebView webView;

	/** Page authority. */
	private String pageAuthority;

	/** Web-view container. */
	private FrameLayout container;

	/** Current loading state. */
	private int loadingState;

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		UiHelper.lockOrientationForTablet(this);
		setContentView(R.layout.activity_login);
		handler = new Handler(this);
		findViewById(R.id.try_again_button).setOnClickListener(this);
		container = findViewById(R.id.scroll_view);
		ActivationState.getInstance();
		// The licence counts as activated when the manager reports it enabled or a code was stored
		// earlier by REDIRECT_MESSAGE. In that case no web-view is built, and the welcome screen
		// replaces this activity after one second.
		boolean isActivated = ActivationState.isEnabled() || !TextUtils.isEmpty(ApplicationSettings.isBatchEditing()
				.getString(Key.SAFE_ACTIVATION_CODE));
		if (isActivated)
		{
			handler.sendEmptyMessageDelayed(MAIN_ACTIVITY_START_MESSAGE, 1000);
			return;
		}
		// On recreation the bundle is non-null, so the web-view is created here and its saved
		// content and loading state come back through onRestoreInstanceState.
		if (bundle == null)
		{
			setLoadingState(STATE_INITIAL);
		}
		createWebView();
	}

	/** {@inheritDoc} */
	@Override
	public void onResume()
	{
		super.onResume();
		if (webView != null)
		{
			webView.resumeTimers();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onPause()
	{
		// pauseTimers and resumeTimers act on every web-view in the process, not only this one.
		if (webView != null)
		{
			webView.pauseTimers();
		}
		super.onPause();
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy()
	{
		if (webView != null)
		{
			// The web-view is detached from its container before it is destroyed.
			container.removeView(webView);
			webView.destroy();
		}
		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		if (webView != null)
		{
			webView.saveState(outState);
		}
		outState.putInt(LOADING_STATE_KEY, loadingState);
		super.onSaveInstanceState(outState);
	}

	/** {@inheritDoc} */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		setLoadingState(savedInstanceState.getInt(LOADING_STATE_KEY));
		if (webView != null)
		{
			webView.restoreState(savedInstanceState);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onBackPressed()
	{
		if (getIntent().getBooleanExtra("safe.start.main.on.back", false))
		{
			TutorialActivity.openMainScreen(this);
		}
		super.onBackPressed();
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(View view)
	{
		// Retry shows the progress ring at once and rebuilds the web-view one second later through
		// RECREATE_VIEW_MESSAGE, which first tears down the old view.
		setLoadingState(STATE_LOADING);
		handler.sendEmptyMessageDelayed(RECREATE_VIEW_MESSAGE, 1000);
	}

	/**
	 * Set loading state and update views according to passed state.
	 *
	 * @param state
	 *            - new state.
	 */
	private void setLoadingState(int state)
	{
		loadingState = state;
		switch (loadingState)
		{
			case STATE_INITIAL:
				// STATE_INITIAL is stored as STATE_LOADING and falls through to the same layout,
				// so loadingState never keeps the value STATE_INITIAL.
				loadingState = STATE_LOADING; // pass through
			case STATE_LOADING:
			case STATE_ACTIVATION:
				container.setVisibility(View.GONE);
				findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
				findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
				findViewById(R.id.error_view).setVisibility(View.GONE);
				findViewById(R.id.try_again_button).setVisibility(View.GONE);
				break;
			case STATE_ERROR:
				container.setVisibility(View.GONE);
				findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
				findViewById(R.id.progress_view).setVisibility(View.GONE);
				findViewById(R.id.error_view).setVisibility(View.VISIBLE);
				findViewById(R.id.try_again_button).setVisibility(View.VISIBLE);
				break;
			case STATE_LOADED:
				// Only the container and loading overlay are toggled here; the other views keep
				// what the previous state set.
				container.setVisibility(View.VISIBLE);
				findViewById(R.id.loading_view).setVisibility(View.GONE);
				break;
			default:
				// should not happen
				break;
		}
	}

	/**
	 * Method creates instance of WebView and sets it as content of container. Do nothing if WebView have been already
	 * created.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void createWebView()
	{
		if (webView == null)
		{
			// Creates WebView instance
			webView = new WebView(this, null);

			PendingRequest.fixLocale(this);
			// Fills all parent container
			webView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
			// Scrollbar is drawn at the edge of the view, over the content
			webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.setScrollbarFadingEnabled(true);
			// Configure all web-views
			configureWebSettings();
			// Support cookies
			CookieManager.getInstance().setAcceptCookie(true);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
			// Custom behavior for CleverBridgeLoginActivity
			webView.setWebViewClient(new WebViewClient()
			{

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon)
				{
					// Once the error panel is shown, later navigations are ignored until retry
					// changes the state.
					if (loadingState == STATE_ERROR)
					{
						return;
					}

					// The prefix is 71 characters long. A total of 89 leaves the 14-character code
					// plus exactly four characters after it.
					if ((url != null) && (url.startsWith("intent:#Intent;action=com.telteno.ms.ACTION_LAUNCH;S.SUBSCRIPTION_CODE="))
							&& (url.length() == 89))
					{
						// The code is taken only when the last finished page had an empty
						// authority. A null authority, as before any page has finished, skips it.
						boolean willBeProcessed = "".equals(pageAuthority);
						if (willBeProcessed)
						{
							// Takes exactly the 14 characters after the marker; the length check
							// above guarantees they are present.
							String code = url.substring(url.indexOf("S.SUBSCRIPTION_CODE=") + "S.SUBSCRIPTION_CODE=".length(),
									url.indexOf("S.SUBSCRIPTION_CODE=") + "S.SUBSCRIPTION_CODE=".length() + 14);
							String validatedCode = ActivationCodeValidator.normalize(code);
							TrackingHelper.getInstance().trackEvent(31);
							setLoadingState(STATE_ACTIVATION);
							// The web-view is torn down at once so that no later page callback
							// changes the activation state. Nulling it lets onPause and onDestroy
							// skip it.
							if (webView != null)
							{
								container.removeView(webView);
								webView.destroy();
								webView = null;
							}
							// The normalized code is stored one second later on the main thread
							// via REDIRECT_MESSAGE.
							handler.sendMessageDelayed(handler.obtainMessage(REDIRECT_MESSAGE, validatedCode), 1000);
						}
					}
				}

				@Override
				public void onPageFinished(WebView view, String url)
				{
					if (url != null)
					{
						Uri uri = Uri.parse(url);
						// Recorded for every finished page, even in error state, so onPageStarted
						// can test the authority of the last loaded page.
						pageAuthority = uri.getAuthority();
					}

					if (loadingState == STATE_ERROR)
					{
						return;
					}

					setLoadingState(STATE_LOADED);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
				{
					setLoadingState(STATE_ERROR);
				}

				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
				{
					@SuppressWarnings("unused")
					String errorUrl = error.getUrl();
					@SuppressWarnings("unused")
					int errorCode = error.getPrimaryError();
					setLoadingState(STATE_ERROR);
				}
			});
			// Clears cookies from any earlier session, so each newly built web-view starts without
			// stored cookies.
			CookieManager.getInstance().removeAllCookie();
			// Adds created WebView into scroll view
			container.addView(webView);

		}
	}

	/**
	 * Method creates optimal settings for web-view. Should be called on each web-view initialisation.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void configureWebSettings()
	{
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);
		webSettings.setLoadsImagesAutomatically(true);
	}

	/** {@inheritDoc} */
	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case RECREATE_VIEW_MESSAGE:
				if (webView != null)
				{
					container.removeView(webView);
					webView.destroy();
					webView = null;
				}
				createWebView();
				break;
			case REDIRECT_MESSAGE:
				String code = (String) msg.obj;
				// The stored code makes onCreate treat the licence as activated on any later
				// start.
				ApplicationSettings.isBatchEditing().putString(Key.SAFE_ACTIVATION_CODE, code);
				handler.sendEmptyMessage(MAIN_ACTIVITY_START_MESSAGE);
				break;
			case MAIN_ACTIVITY_START_MESSAGE:
				startActivity(new Intent(getApplicationContext(), WelcomeScreenActivity.class));
				// Result 1 is set both when the licence was already activated and after a new code
				// was stored.
				setResult(1);
				finish();
				break;
			default:
				return false;
		}
		return true;
	}
}
