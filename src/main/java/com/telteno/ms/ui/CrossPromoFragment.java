/*
 * Shows a remote promo page in a WebView that the fragment builds in code and places into the
 * layout's container, with a progress panel while the page loads and an error panel with a retry
 * button. setLoadingState switches between these panels, and the WebViewClient callbacks drive it:
 * a finished page shows the content unless an error was reported first, and page or SSL errors
 * show the error panel. Retry resets the state and later calls loadPromoPage again, which reuses
 * the existing WebView and reloads the same URL. Links with the market scheme are handed to
 * another app instead of being loaded in place.
 */
package com.telteno.ms.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.telteno.ms.R;

import app.scan.PendingRequest;

/**
 * Promo view based on WebView.
 */
public class CrossPromoFragment extends BaseFeatureView implements View.OnClickListener
{
	/** Class key. */
	private static final String CLASS_KEY = CrossPromoFragment.class.getSimpleName();

	/** Message dedicated to recreate webview after error. */
	private static final int RECREATE_VIEW_MESSAGE = 100;

	/** Initial state. */
	private static final int STATE_INITIAL = 0;

	/** Loaded state (show web-view). */
	private static final int STATE_LOADED = 1;

	/** Error state (show error description and "try again" button). */
	private static final int STATE_ERROR = 600;

	/** Root view. */
	private View rootView;

	/** Web-view. */
	private WebView webView;

	/** Web-view container. */
	private FrameLayout container;

	/** Current loading state. */
	private int loadingState;

	/** {@inheritDoc} */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_safe_dms_crosspromo, container, false);
		UiHelper.readViewTag(rootView);
		rootView.findViewById(R.id.promo_try_again_button).setOnClickListener(this);
		this.container = (FrameLayout) rootView.findViewById(R.id.scroll_view);
		// rootView and container must be assigned before this call, because setLoadingState
		// dereferences both; the initial state shows the progress ring until onPageFinished fires.
		setLoadingState(STATE_INITIAL);
		loadPromoPage();
		return rootView;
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
		if (webView != null)
		{
			// pauseTimers and resumeTimers act on every WebView in the process, not only this one,
			// so the two calls must stay paired.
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
			container.removeView(webView);
			webView.destroy();
			// Clearing the field makes a later loadPromoPage build a fresh WebView instead of
			// touching the destroyed one.
			webView = null;
		}
		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(View view)
	{
		// Resetting to STATE_INITIAL lets onPageFinished switch to the loaded panel again, since
		// it ignores pages while the state is STATE_ERROR; the reload follows one second later
		// through RECREATE_VIEW_MESSAGE.
		setLoadingState(STATE_INITIAL);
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
				container.setVisibility(View.GONE);
				rootView.findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.error_view).setVisibility(View.GONE);
				rootView.findViewById(R.id.promo_try_again_button).setVisibility(View.GONE);
				break;
			case STATE_ERROR:
				container.setVisibility(View.GONE);
				rootView.findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.progress_view).setVisibility(View.GONE);
				rootView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.promo_try_again_button).setVisibility(View.VISIBLE);
				break;
			// Only the container and the loading panel change here; the progress, error and retry
			// views keep their last visibility.
			case STATE_LOADED:
				container.setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.loading_view).setVisibility(View.GONE);
				break;
			default:
				// should not happen
				break;
		}
	}

	/**
	 * Method creates instance of WebView if needed, sets it as content of container and loads the promo page.
	 */
	private void loadPromoPage()
	{
		if (webView == null)
		{
			// Creates WebView instance
			webView = new WebView(getContext(), null);

			PendingRequest.fixLocale(getContext());
			// Fills all parent container
			webView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
			// Scrollbar is drawn at the edge of the view, over the content
			webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.setScrollbarFadingEnabled(true);
			// Configure all web-views
			configureWebSettings();
			// Custom behavior for the promo page
			webView.setWebViewClient(new WebViewClient()
			{

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon)
				{
				}

				@Override
				public void onPageFinished(WebView view, String url)
				{
					// An error reported earlier in the same load must stay visible, because the
					// WebView still calls onPageFinished after a failed load.
					if(STATE_ERROR != loadingState)
					{
						// after this point show loaded state
						setLoadingState(STATE_LOADED);
					}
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
					// Here handler is the SslErrorHandler parameter; cancel() makes the WebView
					// abandon the load instead of proceeding past the certificate error.
					handler.cancel();
					setLoadingState(STATE_ERROR);
				}

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();

                    // Returning true tells the WebView the URL was handled, so a market link opens
                    // in whatever app accepts ACTION_VIEW for it; if none exists, false lets the
                    // WebView try to load it itself, as it does for every other scheme.
                    if (scheme.equals("market"))
                    {
                        try
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            getActivity().startActivity(intent);
                            return true;
                        }
                        catch (ActivityNotFoundException e)
                        {
                            return false;
                        }
                    }
                    return false;
                }
			});
			// Adds created WebView into scroll view
			container.addView(webView);
		}
		else if (webView.getParent() != container)
		{
			// A View can have only one parent and addView throws while the WebView is still
			// attached elsewhere, so it is detached from its old parent first, for example when
			// onCreateView has inflated a new container while this WebView was kept.
			if (webView.getParent() instanceof ViewGroup)
			{
				((ViewGroup) webView.getParent()).removeView(webView);
			}
			container.addView(webView);
		}
		// Loading url
		{
			// The URL is loaded on every call, both for a new WebView and for a reused one on
			// retry.
			WebView view = webView;
			getFeatureKey();
			view.loadUrl("https://promo.example/mobile-security-db-android-promo");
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
				loadPromoPage();
				break;
			default:
				return false;
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	protected final String getFeatureKey()
	{
		// Returns the simple class name, CrossPromoFragment.
		return CLASS_KEY;
	}

	@Override
	public final String getScreenName()
	{
		return "crosspromo";
	}

}
