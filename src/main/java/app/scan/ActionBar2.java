/*
 * Declares the action bar and overflow operations as a plain abstract class. Only setTitle and
 * onKeyShortcut must be implemented, so a subclass overrides just the members it uses.
 */
package app.scan;

import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyEvent;

import androidx.appcompat.view.ActionMode;

/**
 * The members of appcompat's ActionBar that DecorActionBar and OverflowMenuController override.
 * As in ActionBar, a member a subclass leaves alone does nothing and answers false, 0 or null.
 */
public abstract class ActionBar2 {
    public abstract void setTitle(CharSequence title);

    public abstract boolean onKeyShortcut(int keyCode, KeyEvent event);

    public void onConfigurationChanged(Configuration config) {}

    public void setNavigationMode(int mode) {}

    public int getDisplayOptions() { return 0; }

    /**
     * Both context getters default to null, so a caller using a subclass that does not override
     * them gets no context.
     */
    public Context getThemedContext() { return null; }

    public Context getContext() { return null; }

    public void setShowHideAnimationEnabled(boolean enabled) {}

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {}

    public void enableHideOnContentScroll() {}

    public void onMenuVisibilityChanged(boolean isVisible) {}

    public ActionMode startActionMode(ActionMode.Callback callback) { return null; }

    /**
     * dismissOverflowMenu and dismissOverflow are separate members, so each one is overridden on
     * its own.
     */
    public boolean dismissOverflowMenu() { return false; }

    public int getItemCount() { return 0; }

    public boolean isOverflowShowing() { return false; }

    public boolean showOverflow() { return false; }

    public boolean postShowOverflow() { return false; }

    public boolean dismissOverflow() { return false; }

    public boolean handleKeyUp(KeyEvent event) { return false; }

    /**
     * Package access: only classes in app.scan can call or override this method.
     */
    void removeHideCallbacks() {}

    public void setOverflowEnabled(boolean enabled) {}

    public void onVisibilityChanged(boolean visible) {}

    public void onModeChanged(boolean enabled) {}
}
