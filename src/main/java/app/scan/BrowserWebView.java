/*
 * Passes every WebViewClient on to WebView as usual and also keeps it in the public client field.
 */
package app.scan;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView that keeps the WebViewClient it was given, so a dialog can hand an event back to it.
 */
public class BrowserWebView extends WebView {
    public WebViewClient client;

    public BrowserWebView(Context context) {
        super(context);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
        // This is set after the super call, so client stays null until a client has been set.
        this.client = client;
    }
}
