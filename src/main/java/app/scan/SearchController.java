/*
 * Abstract contract between a search bar and its screen: the bar reads the activity, page and
 * model through the getters and reports user actions back through the on-callbacks and setState.
 */
package app.scan;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

/**
 * What a search bar reports to: the screen that owns it, the page it searches in and the model it
 * shows.
 */
public abstract class SearchController {
    public View overflowButton;
    public SearchController host;

    public abstract Activity getActivity();

    public abstract WebView getWebView();

    public abstract Model getModel();

    public abstract void setState(int state, boolean animate);

    public abstract void onSearchRequested();

    public abstract void onBackClicked();

    public abstract void onTrailingClicked();

    public abstract void onActionClicked();

    public abstract void onOverflowDismissed();

    public abstract boolean hasOverflowItems();

    public abstract boolean onMenuItemSelected(MenuItem item);

    /** The search state shown, and whether results are being presented. */
    public static class Model {
        /**
         * Plain data with no logic, read by the bar to decide what to show.
         */
        public int state;
        public boolean isPresenting;
    }
}
