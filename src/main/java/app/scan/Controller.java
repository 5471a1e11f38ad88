/*
 * Holds the browser's tab list, its current tab and a UI callback; getCurrentWebView reaches the
 * current tab's view through the TabControl.
 */
package app.scan;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The browser's open tabs and its UI.
 */
public class Controller {
    public final TabControl tabControl = new TabControl();
    public Ui ui;

    /** The web view of the current tab, or null when there is none. */
    public WebView getCurrentWebView() {
        Tab current = tabControl.currentTab;
        return current != null ? current.view : null;
    }

    public static class TabControl {
        public final List<Tab> tabs = new ArrayList<>();
        /**
         * Package-private, so only code in app.scan sets it; null means there is no current tab.
         */
        Tab currentTab;
    }

    public interface Ui {
        void onHttpAuthCancelled(Tab tab);
    }
}
