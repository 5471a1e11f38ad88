/*
 * Drives a toolbar-style search bar. After inflation it looks up its child views and registers
 * itself as their click listener and as the search field's state listener. onStateChanged then
 * swaps which controls are visible for states 0, 1 and 2. onClick routes each child's click to the
 * controller, the host or the web view, falling back to the base class. The query is kept in the
 * field's tag, so focus changes can restore it on entry and store typed text on exit. The overflow
 * popup is built lazily from the activity's options menu, and menuShowing tracks it for
 * hasActiveMenu.
 */
package app.scan;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupMenu;

/**
 * Search bar with leading icon, clear, trailing, voice and back buttons plus an overflow popup.
 * The shown layout is chosen by onStateChanged from the search field's state.
 */
public class SearchBarView extends SearchBarBase implements StateListener, PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener {
    private ImageView actionIcon;
    private String alternateDescription;
    private Drawable alternateIcon;
    private View backButton;
    private ImageView clearButton;
    private View contentContainer;
    private Drawable containerBackground;
    private View dividerView;
    private Drawable defaultIcon;
    private String iconDescription;
    private ImageView iconView;
    private boolean menuShowing;
    private View overflowAnchor;
    private PopupMenu overflowMenu;
    private View secondaryView;
    private ImageView trailingIcon;

    public SearchBarView(Context context) {
        super(context);
    }

    public SearchBarView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SearchBarView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    @Override // app.scan.SearchBarBase
    protected void onFinishInflate() {
        // Runs once the layout's children exist; every lookup below assumes its id is present, and
        // each clickable child registered here routes to this view's onClick.
        super.onFinishInflate();
        this.iconView = (ImageView) findViewById(R.id.search_icon);
        this.iconView.setOnClickListener(this);
        this.clearButton = (ImageView) findViewById(R.id.search_close_button);
        this.clearButton.setOnClickListener(this);
        this.trailingIcon = (ImageView) findViewById(R.id.trailing_icon);
        this.trailingIcon.setOnClickListener(this);
        this.actionIcon = (ImageView) findViewById(R.id.voice_search_button);
        this.secondaryView = findViewById(R.id.search_secondary_view_container);
        this.secondaryView.setOnClickListener(this);
        this.overflowAnchor = findViewById(R.id.menu_popup_anchor);
        this.overflowAnchor.setOnClickListener(this);
        this.backButton = findViewById(R.id.search_back_button);
        this.backButton.setOnClickListener(this);
        this.contentContainer = findViewById(R.id.search_edit_frame);
        setExpanded(false);
        Resources resources = getContext().getResources();
        this.defaultIcon = resources.getDrawable(R.drawable.quantum_ic_menu_white_24);
        this.alternateIcon = resources.getDrawable(R.drawable.quantum_ic_arrow_back_white_24);
        this.iconDescription = resources.getString(R.string.resource_type_array);
        this.alternateDescription = resources.getString(R.string.resource_type_attr);
        this.containerBackground = resources.getDrawable(2131165621);
        // From here on, state changes of the search field call onStateChanged.
        this.searchField.setStateListener(this);
        this.dividerView = findViewById(R.id.divider);
    }

    @Override // app.scan.SearchBarBase
    public final void showDefaultIcon() {
        super.showDefaultIcon();
        // The identity check on the drawable makes repeated calls a no-op once the default icon is
        // set. The back button is hidden only when the icon was not already visible.
        if (this.iconView.getDrawable() != this.defaultIcon) {
            this.iconView.setImageDrawable(this.defaultIcon);
            this.iconView.setContentDescription(this.iconDescription);
            if (this.iconView.getVisibility() != View.VISIBLE) {
                this.backButton.setVisibility(View.GONE);
                this.iconView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override // app.scan.SearchBarBase
    public final void showAlternateIcon() {
        super.showAlternateIcon();
        this.iconView.setImageDrawable(this.alternateIcon);
        this.iconView.setContentDescription(this.alternateDescription);
        // While editing, the back button keeps its visibility; onStateChanged below may still
        // change it.
        if (!isEditing()) {
            this.backButton.setVisibility(View.VISIBLE);
        }
        // Re-applies the layout for the field's current state, which can override the visibilities
        // just set.
        onStateChanged(this.searchField.state);
    }

    @Override // app.scan.SearchBarBase
    final void setQuery(String str) {
        // The tag keeps the actual query, including null, while the displayed text may be a
        // placeholder string.
        this.searchField.setTag(str);
        // While the user edits, the field's text is left alone so typing is not overwritten; only
        // the tag changes.
        if (!isEditing()) {
            if (str == null) {
                this.searchField.setText(R.string.title_coarse_location);
            } else {
                this.searchField.setText(str, false);
            }
            ActionView actionView = this.searchField;
            actionView.setSelection(0);
        }
    }

    @Override // app.scan.SearchBarBase, android.view.View.OnClickListener
    public void onClick(View view) {
        // The icon is handled at the bottom. While the model is presenting, it triggers the
        // controller's action; otherwise it reloads the host's web view, if there is one, after
        // prepareReload.
        if (view != this.iconView) {
            if (view == this.secondaryView) {
                // Assumes the host is a SearchController. When its overflow button is visible, the
                // click re-applies the host model's state with false; otherwise it starts a search
                // request.
                SearchController searchController = (SearchController) this.host;
                if (!(searchController.overflowButton != null && searchController.overflowButton.getVisibility() == View.VISIBLE)) {
                    searchController.onSearchRequested();
                    return;
                } else {
                    searchController.setState(searchController.host.getModel().state, false);
                    return;
                }
            }
            View view2 = this.overflowAnchor;
            if (view2 == view) {
                Activity activity = this.controller.getActivity();
                // The popup is built once and filled by the activity's onCreateOptionsMenu. If
                // that returns false, the popup is dropped, so the next click tries again.
                if (this.overflowMenu == null) {
                    this.overflowMenu = new PopupMenu(getContext(), view2);
                    this.overflowMenu.setOnMenuItemClickListener(this);
                    this.overflowMenu.setOnDismissListener(this);
                    if (!activity.onCreateOptionsMenu(this.overflowMenu.getMenu())) {
                        this.overflowMenu = null;
                        return;
                    }
                }
                // onPrepareOptionsMenu runs before every show, and a false result leaves the popup
                // hidden and menuShowing unchanged.
                if (activity.onPrepareOptionsMenu(this.overflowMenu.getMenu())) {
                    // Cleared again in onDismiss, so hasActiveMenu stays true while the popup is
                    // open.
                    this.menuShowing = true;
                    this.overflowMenu.show();
                    return;
                }
                return;
            } else if (this.clearButton == view) {
                this.searchField.setText("");
                return;
            } else if (this.backButton == view) {
                this.controller.onBackClicked();
                return;
            } else if (this.trailingIcon == view) {
                this.controller.onTrailingClicked();
                return;
            } else {
                super.onClick(view);
                return;
            }
        }
        if (this.model.isPresenting) {
            this.controller.onActionClicked();
            return;
        }
        WebView webView = this.host.getWebView();
        if (webView != null) {
            prepareReload();
            webView.reload();
        }
    }

    @Override // app.scan.SearchBarBase
    public final boolean hasActiveMenu() {
        return super.hasActiveMenu() || this.menuShowing;
    }

    @Override // android.widget.PopupMenu.OnDismissListener
    public void onDismiss(PopupMenu popupMenu) {
        // Only the overflow popup clears the flag and tells the host, so dismissals of any other
        // popup routed here are ignored.
        if (popupMenu == this.overflowMenu) {
            this.menuShowing = false;
            this.host.onOverflowDismissed();
        }
    }

    @Override // app.scan.SearchBarBase, android.view.View.OnFocusChangeListener
    public void onFocusChange(View view, boolean z) {
        if (view == this.searchField) {
            // On gaining focus with shown text that differs from the stored query (for example,
            // stored "cats" while something else is displayed), the stored query is restored and
            // fully selected. Posting defers this until the current focus change has finished.
            if (z && !this.searchField.getText().toString().equals(this.searchField.getTag())) {
                post(new Runnable() {
                    @Override // java.lang.Runnable
                    public final void run() {
                        SearchBarView.this.searchField.setText((String) SearchBarView.this.searchField.getTag(), false);
                        SearchBarView.this.searchField.selectAll();
                    }
                });
            } else {
                // Losing focus, or gaining it with matching text, stores the current text as the
                // query through setQuery.
                setQuery(this.searchField.getText().toString());
            }
        }
        super.onFocusChange(view, z);
    }

    @Override // app.scan.StateListener
    public final void onStateChanged(int i) {
        // The trailing icon starts hidden for every state, so only state 1 with overflow items
        // shows it, and an unknown state changes nothing else.
        this.trailingIcon.setVisibility(View.GONE);
        switch (i) {
            case 0:
                this.backButton.setVisibility(View.VISIBLE);
                this.iconView.setVisibility(View.GONE);
                this.clearButton.setVisibility(View.GONE);
                this.actionIcon.setVisibility(View.GONE);
                this.secondaryView.setVisibility(View.VISIBLE);
                // Only state 0 removes the edit frame's background; states 1 and 2 restore the
                // stored drawable.
                this.contentContainer.setBackground(null);
                this.overflowAnchor.setVisibility(View.VISIBLE);
                return;
            case 1:
                this.backButton.setVisibility(View.GONE);
                this.iconView.setVisibility(View.VISIBLE);
                this.clearButton.setVisibility(View.GONE);
                // A null controller counts as having no overflow items.
                if (this.controller != null && this.controller.hasOverflowItems()) {
                    this.trailingIcon.setVisibility(View.VISIBLE);
                }
                this.actionIcon.setVisibility(View.GONE);
                this.secondaryView.setVisibility(View.GONE);
                this.overflowAnchor.setVisibility(View.GONE);
                this.contentContainer.setBackground(this.containerBackground);
                return;
            case 2:
                this.backButton.setVisibility(View.GONE);
                this.iconView.setVisibility(View.GONE);
                // State 2 is the only one showing the clear and voice buttons, and it hides the
                // back button, icon, secondary view and overflow anchor.
                this.clearButton.setVisibility(View.VISIBLE);
                this.actionIcon.setVisibility(View.VISIBLE);
                this.secondaryView.setVisibility(View.GONE);
                this.overflowAnchor.setVisibility(View.GONE);
                this.contentContainer.setBackground(this.containerBackground);
                return;
            default:
                return;
        }
    }

    @Override // app.scan.SearchBarBase
    public final void bindState(ViewState viewState) {
        super.bindState(viewState);
        // 0 is View.VISIBLE and 8 is View.GONE, so the divider follows the state's visibility and
        // takes no space when hidden.
        this.dividerView.setVisibility(viewState.isVisible() ? 0 : 8);
    }

    @Override // android.widget.PopupMenu.OnMenuItemClickListener
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Popup item clicks go straight to the controller, whose result tells the popup whether
        // the click was consumed.
        return this.controller.onMenuItemSelected(menuItem);
    }
}
