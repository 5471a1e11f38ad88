/*
 * A plain holder for one tab's web views and its last load error. The error fields are
 * package-private, so only code in app.scan sets them, and the getters expose them read-only.
 */
package app.scan;

import android.net.http.SslError;
import android.webkit.WebView;

/**
 * A browser tab: its web view, the popup web view opened from it, and the error of its last load.
 */
public class Tab {
    public WebView view;
    public WebView popupView;
    String errorUrl;
    String errorDescription;
    SslError sslError;

    public String getErrorUrl() {
        return errorUrl;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public SslError getSslError() {
        return sslError;
    }
}
