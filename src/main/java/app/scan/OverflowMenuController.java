/*
 * Adapts a DecorToolbar to the ActionBar2 contract, forwarding overflow-menu, title, item-count
 * and context queries to the toolbar. Keyboard shortcuts go to the toolbar's menu, and its menu
 * callbacks are installed lazily on the first shortcut. Showing the overflow is deferred by
 * posting the supplied runnable to the toolbar's view group on the next animation frame, and
 * removeHideCallbacks cancels that post. Menu visibility changes are sent to the stored listeners
 * only when the enabled flag actually flips.
 */
package app.scan;

import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.widget.DecorToolbar;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;

final class OverflowMenuController extends ActionBar2 {
    private final DecorToolbar toolbar;
    /**
     * Listeners told of each change made through setOverflowEnabled.
     */
    private final ArrayList<ActionBar.OnMenuVisibilityListener> callbacks = new ArrayList<>();
    private Runnable hideRunnable;
    private boolean callbacksSet;
    private boolean overflowEnabled;

    OverflowMenuController(DecorToolbar toolbar, Runnable hideRunnable) {
        this.toolbar = toolbar;
        this.hideRunnable = hideRunnable;
    }

    /**
     * Closes the toolbar's popups when a menu presenter closes its menu, and declines every
     * submenu.
     */
    final class OverflowCallback implements MenuPresenter.Callback {
        private boolean closing;

        @Override // app.scan.MenuPresenterListener
        public final boolean onOpenSubMenu(MenuBuilder menuBuilder) {
            return false;
        }

        @Override // app.scan.MenuPresenterListener
        public final void onCloseMenu(MenuBuilder menuBuilder, boolean z) {
            // Dismissing popups can report back into this callback; the flag turns that nested
            // call into a no-op instead of recursing.
            if (this.closing) {
                return;
            }
            this.closing = true;
            toolbar.dismissPopupMenus();
            this.closing = false;
        }
    }

    final class ActionMenuListener implements MenuBuilder.Callback {
        @Override // app.scan.MenuBuilderCallback
        public final void onMenuModeChange(MenuBuilder menuBuilder) {
        }

        @Override // app.scan.MenuBuilderCallback
        public final boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
            return false;
        }
    }

    @Override // app.scan.ActionBar2
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override // app.scan.ActionBar2
    public final Context getContext() {
        return this.toolbar.getContext();
    }

    @Override // app.scan.ActionBar2
    public final int getItemCount() {
        return this.toolbar.getDropdownItemCount();
    }

    @Override // app.scan.ActionBar2
    public final boolean isOverflowShowing() {
        return this.toolbar.isOverflowMenuShowing();
    }

    @Override // app.scan.ActionBar2
    public final boolean showOverflow() {
        return this.toolbar.showOverflowMenu();
    }

    @Override // app.scan.ActionBar2
    public final boolean postShowOverflow() {
        // Removing any earlier post first keeps at most one pending run of the runnable.
        this.toolbar.getViewGroup().removeCallbacks(this.hideRunnable);
        ViewCompat.postOnAnimation(this.toolbar.getViewGroup(), this.hideRunnable);
        return true;
    }

    @Override // app.scan.ActionBar2
    public final boolean dismissOverflow() {
        // Returns true only when the toolbar could show an overflow menu and was asked to hide it.
        if (this.toolbar.canShowOverflowMenu()) {
            this.toolbar.hideOverflowMenu();
            return true;
        }
        return false;
    }

    @Override // app.scan.ActionBar2
    public final boolean handleKeyUp(KeyEvent keyEvent) {
        if (keyEvent.getAction() == 1) {
            this.toolbar.isOverflowMenuShowing();
        }
        return true;
    }

    @Override // app.scan.ActionBar2
    public final boolean onKeyShortcut(int i, KeyEvent keyEvent) {
        boolean z = true;
        // Callbacks are installed on the first shortcut only; the flag keeps later calls from
        // replacing them.
        if (!this.callbacksSet) {
            this.toolbar.setMenuCallbacks(new OverflowCallback(), new ActionMenuListener());
            this.callbacksSet = true;
        }
        Menu menu = this.toolbar.getMenu();
        if (menu != null) {
            // Device -1 is the virtual keyboard, used when no event is given. A numeric keyboard
            // type (1) turns qwerty mode off so shortcuts match on numeric keys; any other type
            // keeps it on.
            if (KeyCharacterMap.load(keyEvent != null ? keyEvent.getDeviceId() : -1).getKeyboardType() == 1) {
                z = false;
            }
            menu.setQwertyMode(z);
            return menu.performShortcut(i, keyEvent, 0);
        }
        return false;
    }

    // Drops a pending post of the runnable.
    @Override // app.scan.ActionBar2
    final void removeHideCallbacks() {
        this.toolbar.getViewGroup().removeCallbacks(this.hideRunnable);
    }

    @Override // app.scan.ActionBar2
    public final void setOverflowEnabled(boolean z) {
        // Repeated calls with the same value notify no listener.
        if (z == this.overflowEnabled) {
            return;
        }
        this.overflowEnabled = z;
        int size = this.callbacks.size();
        for (int i = 0; i < size; i++) {
            this.callbacks.get(i).onMenuVisibilityChanged(z);
        }
    }

    @Override // app.scan.ActionBar2
    public final void onVisibilityChanged(boolean z) {
    }

    @Override // app.scan.ActionBar2
    public final void onModeChanged(boolean z) {
    }

    @Override // app.scan.ActionBar2
    public final void setTitle(CharSequence charSequence) {
        this.toolbar.setWindowTitle(charSequence);
    }
}
