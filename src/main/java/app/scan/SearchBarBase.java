/*
 * Abstract FrameLayout holding what every search bar shares: the field, the controller, the host
 * and the model. Its hooks do nothing by default and report no active menu, and it implements the
 * click and focus listeners so a subclass can point its own views at the bar.
 */
package app.scan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Base of a search bar: its search field, the controller and host it reports to and the model it
 * shows. SearchBarView adds the buttons and what each state shows; here the icon, click, focus and
 * state hooks do nothing of their own.
 */
public abstract class SearchBarBase extends FrameLayout implements View.OnClickListener, View.OnFocusChangeListener {
    protected ActionView searchField;
    protected SearchController controller;
    protected SearchController host;
    protected SearchController.Model model;
    private boolean expanded;

    public SearchBarBase(Context context) {
        super(context);
    }

    public SearchBarBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchBarBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each subclass decides how the query reaches its field.
     */
    abstract void setQuery(String query);

    /** True while the search field has the focus. */
    boolean isEditing() {
        // Null-safe so it can be asked before a subclass has set up the field, answering false
        // then.
        return searchField != null && searchField.hasFocus();
    }

    void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /** Called before the page is reloaded. */
    void prepareReload() {
    }

    public void showDefaultIcon() {
    }

    public void showAlternateIcon() {
    }

    public boolean hasActiveMenu() {
        return false;
    }

    public void bindState(ViewState viewState) {
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
    }
}
