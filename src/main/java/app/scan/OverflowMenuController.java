package app.scan;

import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.widget.DecorToolbar;
import androidx.core.view.ViewCompat;

import java.util.AbstractCollection;
import java.util.AbstractList;

/**
 * Forwards overflow calls to a DecorToolbar; the toolbar menu callbacks are installed lazily in
 * onKeyShortcut.
 */
final class OverflowMenuController extends ActionBar2 {
    private Runnable hideRunnable;
    private boolean callbacksSet;
    private boolean overflowEnabled;

    final class OverflowCallback implements MenuPresenter.Callback {
        private boolean closing;

        @Override // app.scan.MenuPresenterListener
        public final boolean onOpenSubMenu(MenuBuilder menuBuilder) {
            return false;
        }

        @Override // app.scan.MenuPresenterListener
        public final void onCloseMenu(MenuBuilder menuBuilder, boolean z) {
            // Guards against re-entry: dismissing popups can report the menu closed again, which
            // would recurse here.
            if (this.closing) {
                return;
            }
            this.closing = true;
            ((DecorToolbar) null).dismissPopupMenus();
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
        return ((DecorToolbar) null).getContext();
    }

    @Override // app.scan.ActionBar2
    public final int getItemCount() {
        return ((DecorToolbar) null).getDropdownItemCount();
    }

    @Override // app.scan.ActionBar2
    public final boolean isOverflowShowing() {
        return ((DecorToolbar) null).isOverflowMenuShowing();
    }

    @Override // app.scan.ActionBar2
    public final boolean showOverflow() {
        return ((DecorToolbar) null).showOverflowMenu();
    }

    @Override // app.scan.ActionBar2
    public final boolean postShowOverflow() {
        ((DecorToolbar) null).getViewGroup().removeCallbacks(this.hideRunnable);
        ViewCompat.postOnAnimation(((DecorToolbar) null).getViewGroup(), this.hideRunnable);
        return true;
    }

    @Override // app.scan.ActionBar2
    public final boolean dismissOverflow() {
        // Returns true only when the toolbar could show an overflow menu and was asked to hide it.
        if (((DecorToolbar) null).canShowOverflowMenu()) {
            ((DecorToolbar) null).hideOverflowMenu();
            return true;
        }
        return false;
    }

    @Override // app.scan.ActionBar2
    public final boolean handleKeyUp(KeyEvent keyEvent) {
        // Action 1 is KeyEvent.ACTION_UP; the event is reported as handled for every action.
        if (keyEvent.getAction() == 1) {
            ((DecorToolbar) null).isOverflowMenuShowing();
        }
        return true;
    }

    @Override // app.scan.ActionBar2
    public final boolean onKeyShortcut(int i, KeyEvent keyEvent) {
        boolean z = true;
        // Callbacks are set on the first shortcut only; callbacksSet keeps later calls from
        // replacing them.
        if (!this.callbacksSet) {
            ((DecorToolbar) null).setMenuCallbacks(new OverflowCallback(), new ActionMenuListener());
            this.callbacksSet = true;
        }
        Menu menu = ((DecorToolbar) null).getMenu();
        if (menu != null) {
            // A null event loads the virtual keyboard map (device id -1). Keyboard type 1 is
            // NUMERIC, so QWERTY matching is turned off only for numeric keypads.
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
        ((DecorToolbar) null).getViewGroup().removeCallbacks(this.hideRunnable);
    }

    @Override // app.scan.ActionBar2
    public final void setOverflowEnabled(boolean z) {
        // Setting the same value again does nothing.
        if (z == this.overflowEnabled) {
            return;
        }
        this.overflowEnabled = z;
        int size = ((AbstractCollection) null).size();
        for (int i = 0; i < size; i++) {
            ((AbstractList) null).get(i);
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
        ((DecorToolbar) null).setWindowTitle(charSequence);
    }
}
