/*
 * Every navigation, whether from the launching intent, a new intent, a followed link or the
 * address field, goes through open, which asks the bound reputation service for a rating. The page
 * loads only when show handles the answer. Until the service connects, the latest requested
 * address waits and is sent on connection.
 */
package com.telteno.browser;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.reputation.IRequestCallback;
import com.telteno.ms.reputation.IWebReputation;
import com.telteno.ms.reputation.RequestResponse;
import com.telteno.ms.reputation.WebReputationService;
import com.telteno.ms.ui.BrowsingWarningActivityAOSP;
import com.telteno.ms.ui.toasts.FsmsToastService;

/**
 * The app's secure browser: a WebView whose every page is rated by the web reputation service
 * before it loads. A page rated other than 4 to 7 (as BrowserHistory judges them) opens the
 * browsing warning instead; a banking site (7) shows the banking toast. A page the service does
 * not rate (protection off, not licensed, stopped) loads as it is. An address field above it
 * opens a typed address.
 */
public class BrowserActivity extends Activity {
    /**
     * Rating answers are posted here so the WebView is only touched on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView webView;
    /**
     * Null until the service connects and again after it disconnects; open parks the address while
     * it is null.
     */
    private IWebReputation reputation;
    /** The page asked for before the reputation service was connected. */
    private String waitingUrl;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            reputation = IWebReputation.Stub.asInterface(service);
            String url = waitingUrl;
            // Clearing before open means a parked address is not sent twice; open ignores null
            // when nothing was waiting.
            waitingUrl = null;
            open(url);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            reputation = null;
        }
    };

    private final IRequestCallback callback = new IRequestCallback.Stub() {
        @Override
        public void onResponse(final RequestResponse response) {
            // Binder callbacks arrive on a binder thread, so the answer is handed to the main
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    show(response);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity);
        webView = (WebView) findViewById(R.id.browser_page);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true stops the WebView from loading the link itself; it loads later
                // only through show.
                open(request.getUrl().toString());
                return true;
            }
        });
        // the address field opens the typed address as a followed link is opened
        ((EditText) findViewById(R.id.browser_address)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                open(view.getText().toString().trim());
                return true;
            }
        });
        // Binding is asynchronous, so reputation is still null on the next line and the launch
        // address waits in waitingUrl.
        bindService(new Intent(this, WebReputationService.class), connection, BIND_AUTO_CREATE);
        // A launch without data gives null, and nothing opens.
        open(getIntent().getDataString());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        open(intent.getDataString());
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        webView.destroy();
        super.onDestroy();
    }

    /** Asks the rating of the page; it loads when the answer comes. */
    private void open(String url) {
        if (url == null) {
            return;
        }
        if (reputation == null) {
            // Only the latest address waits: two links before connection leave just the second.
            waitingUrl = url;
            return;
        }
        try {
            reputation.checkUrl(callback, url);
        } catch (RemoteException e) {
            // When the call to the service fails, the page loads without a rating.
            webView.loadUrl(url);
        }
    }

    private void show(RequestResponse response) {
        // An answer may arrive after the activity is destroyed; the destroyed WebView is then left
        // alone.
        if (isDestroyed()) {
            return;
        }
        // Only status 0 answers are judged: result 3 or 8 opens the warning, and 5 loads the page.
        if (response.status == 0 && (response.result < 4 || response.result > 7)) {
            Intent warning = new Intent(this, BrowsingWarningActivityAOSP.class);
            warning.putExtra("extra_url", response.url);
            startActivity(warning);
            return;
        }
        if (response.status == 0 && response.result == 7) {
            FsmsToastService.startBankingToast(this);
        }
        // The page loaded is the address carried by the answer, not the one originally passed to
        // open.
        webView.loadUrl(response.url);
    }
}
