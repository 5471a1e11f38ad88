/*
 * Defines an abstract action-mode contract. Subclasses supply title, subtitle, custom view, menu
 * and inflater handling plus invalidate and finish, while a Callback receives the create, prepare,
 * item-click and destroy events for a given mode.
 */
package app.scan;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public abstract class ActionMode2 {

  /**
   * Caller-owned slot that nothing in this class reads or writes.
   */
  Object tag;
  boolean titleOptional;

  public abstract void setTitle(CharSequence title);

  public abstract void setTitle(int resId);

  public abstract void setSubtitle(CharSequence subtitle);

  public abstract void setSubtitle(int resId);

  public abstract View getCustomView();

  public abstract void setCustomView(View view);

  public abstract void invalidate();

  public abstract void finish();

  public abstract Menu getMenu();

  public abstract CharSequence getTitle();

  public abstract CharSequence getSubtitle();

  /**
   * The default is not focusable; subclasses may override it.
   */
  public boolean isUiFocusable() {
    return false;
  }

  public abstract MenuInflater getMenuInflater();

  public interface Callback {

    boolean onCreateActionMode(ActionMode2 mode, Menu menu);

    boolean onActionItemClicked(ActionMode2 mode, MenuItem item);

    boolean onPrepareActionMode(ActionMode2 mode, Menu menu);

    void onDestroyActionMode(ActionMode2 mode);
  }

  public void setTitleOptional(boolean titleOptional) {
    this.titleOptional = titleOptional;
  }

}
