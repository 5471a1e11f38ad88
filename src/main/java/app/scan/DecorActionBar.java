/*
 * Runs an action bar made from the views already inflated in a window's decor: the overlay layout,
 * the toolbar, the context bar and the bar container. Show and hide requests come from the system
 * (hideForSystem, showForSystem) and from action modes. All of them go through updateHideState,
 * which compares the wanted state with shownState and starts animateShow or animateHide. Each
 * animation cancels currentAnimator first and ends in showListener or hideListener.
 * startActionMode builds an ActionModeImpl that forwards its menu events to the client callback.
 * Finishing the mode swaps back to the toolbar and, when a hide is pending, delays
 * onDestroyActionMode until the hide animation ends.
 */
package app.scan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.appcompat.R;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionBarPolicy;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.ViewPropertyAnimatorCompatSet;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContainer;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionBarOverlayLayout;
import androidx.appcompat.widget.DecorToolbar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;
import androidx.core.view.ViewPropertyAnimatorUpdateListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class DecorActionBar extends ActionBar2 implements ActionBarOverlayLayout.ActionBarVisibilityCallback {
    private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();
    private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
    /**
     * The action mode now on screen. ActionModeImpl.finish and invalidate compare themselves with
     * it so that an old mode does nothing, and finish sets it back to null.
     */
    ActionModeImpl actionMode;
    /**
     * Set together with pendingActionModeToFinish by finish when a hide is pending. hideListener
     * then calls onDestroyActionMode once the bar has slid away and clears both fields.
     */
    ActionMode.Callback actionModeCallback;
    ActionBarContextView contextView;
    /**
     * The running show or hide animation, or null. Each new animation cancels it first, and the
     * listeners or onContentScrollStarted reset it to null.
     */
    ViewPropertyAnimatorCompatSet currentAnimator;
    DecorToolbar decorToolbar;
    private boolean hasEmbeddedTabs;
    boolean hideOnContentScrollEnabled;
    /**
     * True from hideForSystem until showForSystem. A showing action mode overrides it in
     * updateHideState.
     */
    boolean hideRequested;
    private boolean menuVisibility;
    ActionBarOverlayLayout overlayLayout;
    ActionMode pendingActionModeToFinish;
    private boolean showHideAnimation;
    private boolean showingForActionMode;
    ActionBarContainer tabContainer;
    private boolean embedTabs;
    private ArrayList<ActionBar.OnMenuVisibilityListener> callbacks = new ArrayList<>();
    Context context = null;
    private Context themedContext = null;
    /**
     * Compared with View.VISIBLE (0) before animating; any other value makes show and hide snap
     * into place. Only setNavigationMode writes it.
     */
    private int windowVisibility = 0;
    /**
     * Slides along with the bar when animateContent is true. It stays null for dialogs and when
     * the activity constructor is passed true.
     */
    View contentView = null;
    boolean animateContent = true;
    /**
     * The state last asked of the bar. updateHideState animates only when the wanted state differs
     * from it, so repeated requests do nothing.
     */
    private boolean shownState = true;

    /**
     * Runs when a hide animation ends, or is called directly when hiding without animation. It
     * resets translations, takes the container out of layout, clears currentAnimator and delivers
     * any delayed onDestroyActionMode.
     */
    final ViewPropertyAnimatorListener hideListener = new ViewPropertyAnimatorListenerAdapter() {
        @Override // app.scan.ViewPropertyAnimatorListenerAdapter, app.scan.ViewPropertyAnimatorListener
        public final void onAnimationEnd(View view) {
            if (DecorActionBar.this.animateContent && DecorActionBar.this.contentView != null) {
                DecorActionBar.this.contentView.setTranslationY(0.0f);
                DecorActionBar.this.tabContainer.setTranslationY(0.0f);
            }
            DecorActionBar.this.tabContainer.setVisibility(View.GONE);
            DecorActionBar.this.tabContainer.setTransitioning(false);
            DecorActionBar.this.currentAnimator = null;
            // The callback is non-null only when finish delayed destruction because a hide was
            // requested.
            if (DecorActionBar.this.actionModeCallback != null) {
                DecorActionBar.this.actionModeCallback.onDestroyActionMode(DecorActionBar.this.pendingActionModeToFinish);
                DecorActionBar.this.pendingActionModeToFinish = null;
                DecorActionBar.this.actionModeCallback = null;
            }
            if (DecorActionBar.this.overlayLayout != null) {
                ViewCompat.requestApplyInsets(DecorActionBar.this.overlayLayout);
            }
        }
    };

    /**
     * Ends a show: clears currentAnimator and relays out the container. animateShow also calls it
     * directly when it does not animate.
     */
    final ViewPropertyAnimatorListener showListener = new ViewPropertyAnimatorListenerAdapter() {
        @Override // app.scan.ViewPropertyAnimatorListenerAdapter, app.scan.ViewPropertyAnimatorListener
        public final void onAnimationEnd(View view) {
            DecorActionBar.this.currentAnimator = null;
            DecorActionBar.this.tabContainer.requestLayout();
        }
    };

    /**
     * Redraws the container's parent on every animation frame while the bar moves.
     */
    final ViewPropertyAnimatorUpdateListener animationUpdateListener = new OverlayInvalidator(this);

    /**
     * Dialogs get no content view, so only the bar itself moves on show and hide.
     */
    public DecorActionBar(Dialog dialog) {
        findDecorViews(dialog.getWindow().getDecorView());
    }

    /**
     * Passing true leaves contentView null, which keeps the content still during show and hide
     * animations.
     */
    public DecorActionBar(Activity activity, boolean z) {
        View decorView = activity.getWindow().getDecorView();
        findDecorViews(decorView);
        if (z) {
            return;
        }
        this.contentView = decorView.findViewById(android.R.id.content);
    }

    private void findDecorViews(View view) {
        this.overlayLayout = (ActionBarOverlayLayout) view.findViewById(R.id.decor_content_parent);
        if (this.overlayLayout != null) {
            this.overlayLayout.setActionBarVisibilityCallback(this);
        }
        this.decorToolbar = toDecorToolbar(view.findViewById(R.id.action_bar));
        this.contextView = (ActionBarContextView) view.findViewById(R.id.action_context_bar);
        this.tabContainer = (ActionBarContainer) view.findViewById(R.id.action_bar_container);
        // All three views are required; a window decor without them fails here with an
        // IllegalStateException.
        if (this.decorToolbar == null || this.contextView == null || this.tabContainer == null) {
            throw new IllegalStateException(getClass().getSimpleName() + " can only be used with a compatible window decor layout");
        }
        this.context = this.decorToolbar.getContext();
        // Bit 4 is the home-as-up display option. If it is already set, hasEmbeddedTabs becomes
        // true, and setDisplayHomeAsUpEnabled then leaves the options unchanged.
        if ((this.decorToolbar.getDisplayOptions() & 4) != 0) {
            this.hasEmbeddedTabs = true;
        }
        ActionBarPolicy actionBarPolicy = ActionBarPolicy.get(this.context);
        Context context = this.context;
        int i = context.getApplicationInfo().targetSdkVersion;
        // The tab views are detached from both places; only the policy value is kept.
        this.embedTabs = actionBarPolicy.hasEmbeddedTabs();
        this.tabContainer.setTabContainer(null);
        this.decorToolbar.setEmbeddedTabView(null);
        this.overlayLayout.setHasNonEmbeddedTabs(false);
        // Reads the theme's actionBarStyle. hideOnContentScroll switches on hiding, which throws
        // unless the window is in overlay mode, and a non-zero elevation is applied to the
        // container.
        TypedArray typedArray = this.context.obtainStyledAttributes(null, R.styleable.ActionBar, R.attr.actionBarStyle, 0);
        if (typedArray.getBoolean(R.styleable.ActionBar_hideOnContentScroll, false)) {
            enableHideOnContentScroll();
        }
        int dimensionPixelSize = typedArray.getDimensionPixelSize(R.styleable.ActionBar_elevation, 0);
        if (dimensionPixelSize != 0) {
            ViewCompat.setElevation(this.tabContainer, dimensionPixelSize);
        }
        typedArray.recycle();
    }

    /**
     * Accepts a view that already is a DecorToolbar, or a Toolbar, whose wrapper is returned.
     * Anything else, including null, throws an exception naming the view's class.
     */
    private static DecorToolbar toDecorToolbar(View view) {
        if (view instanceof DecorToolbar) {
            return (DecorToolbar) view;
        }
        if (!(view instanceof Toolbar)) {
            String viewName = view != null ? String.valueOf(view.getClass().getSimpleName()) : "null";
            StringBuilder sb = new StringBuilder("Can't make a decor toolbar out of ");
            sb.append(viewName);
            throw new IllegalStateException(sb.toString());
        }
        Toolbar toolbar = (Toolbar) view;
        return toolbar.getWrapper();
    }

    @Override // app.scan.ActionBar2
    public final void setNavigationMode(int i) {
        this.windowVisibility = i;
    }

    @Override // app.scan.ActionBar2
    public final Context getThemedContext() {
        if (this.themedContext == null) {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = this.context.getTheme();
            theme.resolveAttribute(R.attr.actionBarWidgetTheme, typedValue, true);
            int i = typedValue.resourceId;
            if (i != 0) {
                this.themedContext = new ContextThemeWrapper(this.context, i);
            } else {
                this.themedContext = this.context;
            }
        }
        return this.themedContext;
    }

    @Override // app.scan.ActionBar2
    public final void setShowHideAnimationEnabled(boolean z) {
        this.showHideAnimation = z;
        if (!z && this.currentAnimator != null) {
            this.currentAnimator.cancel();
        }
    }

    @Override // app.scan.ActionBar2
    public final void onConfigurationChanged(Configuration configuration) {
        this.embedTabs = ActionBarPolicy.get(this.context).hasEmbeddedTabs();
        this.tabContainer.setTabContainer(null);
        this.decorToolbar.setEmbeddedTabView(null);
        this.overlayLayout.setHasNonEmbeddedTabs(false);
    }

    @Override // ActionBarOverlayLayout.ActionBarVisibilityCallback
    public final void onContentScrollStarted() {
        if (this.currentAnimator != null) {
            this.currentAnimator.cancel();
            this.currentAnimator = null;
        }
    }

    @Override // app.scan.ActionBar2
    public final boolean dismissOverflowMenu() {
        if (this.decorToolbar == null || !this.decorToolbar.hasExpandedActionView()) {
            return false;
        }
        this.decorToolbar.collapseActionView();
        return true;
    }

    @Override // app.scan.ActionBar2
    public final void setDisplayHomeAsUpEnabled(boolean z) {
        if (this.hasEmbeddedTabs) {
            return;
        }
        int i = z ? 4 : 0;
        int displayOptions = this.decorToolbar.getDisplayOptions();
        this.hasEmbeddedTabs = true;
        this.decorToolbar.setDisplayOptions(i & 4 | (displayOptions & (-5)));
    }

    @Override // app.scan.ActionBar2
    public final void setTitle(CharSequence charSequence) {
        this.decorToolbar.setWindowTitle(charSequence);
    }

    @Override // app.scan.ActionBar2
    public final int getDisplayOptions() {
        return this.decorToolbar.getDisplayOptions();
    }

    @Override // app.scan.ActionBar2
    public final boolean onKeyShortcut(int i, KeyEvent keyEvent) {
        if (this.actionMode == null) {
            return false;
        }
        Menu menu = this.actionMode.menu;
        if (menu == null) {
            return false;
        }
        menu.setQwertyMode(KeyCharacterMap.load(keyEvent != null ? keyEvent.getDeviceId() : -1).getKeyboardType() != 1);
        return menu.performShortcut(i, keyEvent, 0);
    }

    /**
     * Used by ActionModeImpl.finish to choose between destroying the mode now and delaying it.
     */
    static boolean invert(boolean z) {
        return !z;
    }

    @Override // ActionBarOverlayLayout.ActionBarVisibilityCallback
    public final void showForSystem() {
        if (this.hideRequested) {
            this.hideRequested = false;
            updateHideState(true);
        }
    }

    @Override // ActionBarOverlayLayout.ActionBarVisibilityCallback
    public final void hideForSystem() {
        if (this.hideRequested) {
            return;
        }
        this.hideRequested = true;
        updateHideState(true);
    }

    @Override // ActionBarOverlayLayout.ActionBarVisibilityCallback
    public final void enableContentAnimations(boolean z) {
        this.animateContent = z;
    }

    @Override // ActionBarOverlayLayout.ActionBarVisibilityCallback
    public final void onWindowVisibilityChanged(int visibility) {
    }

    @Override // ActionBarOverlayLayout.ActionBarVisibilityCallback
    public final void onContentScrollStopped() {
    }

    @Override // app.scan.ActionBar2
    public final void enableHideOnContentScroll() {
        if (this.overlayLayout.isInOverlayMode()) {
            this.hideOnContentScrollEnabled = true;
            this.overlayLayout.setHideOnContentScrollEnabled(true);
            return;
        }
        throw new IllegalStateException("Action bar must be in overlay mode (Window.FEATURE_OVERLAY_ACTION_BAR) to enable hide on content scroll");
    }

    /**
     * Keeps the bar visible while an action mode is up, even if hideRequested is set. The guard
     * makes repeated calls harmless, and false means it animates only when animations are enabled.
     */
    private void showForActionMode() {
        if (this.showingForActionMode) {
            return;
        }
        this.showingForActionMode = true;
        if (this.overlayLayout != null) {
            this.overlayLayout.setShowingForActionMode(true);
        }
        updateHideState(false);
    }

    /**
     * Clears the action-mode override so that a pending system hide takes effect.
     */
    private void hideForActionMode() {
        if (this.showingForActionMode) {
            this.showingForActionMode = false;
            if (this.overlayLayout != null) {
                this.overlayLayout.setShowingForActionMode(false);
            }
            updateHideState(false);
        }
    }

    /**
     * The bar should show when an action mode is showing or no hide was requested; otherwise it
     * should hide. For example, with hideRequested true and a mode up it stays shown, and
     * hideForActionMode later hides it. z true forces animation and adds the bar's window y to the
     * slide distance.
     */
    private void updateHideState(boolean z) {
        if ((this.showingForActionMode || !this.hideRequested) ? true : false) {
            if (this.shownState) {
                return;
            }
            this.shownState = true;
            animateShow(z);
            return;
        }
        if (this.shownState) {
            this.shownState = false;
            animateHide(z);
        }
    }

    @Override // app.scan.ActionBar2
    public final void onMenuVisibilityChanged(boolean z) {
        if (z == this.menuVisibility) {
            return;
        }
        this.menuVisibility = z;
        int size = this.callbacks.size();
        for (int i = 0; i < size; i++) {
            this.callbacks.get(i).onMenuVisibilityChanged(z);
        }
    }

    /**
     * Updates the hide state first, then swaps the toolbar and the context bar. Once the container
     * has been laid out, the outgoing view fades over 100 ms and then the incoming one over 200
     * ms, one after the other. Before layout the visibilities are set directly.
     */
    public final void setActionModeShowing(boolean z) {
        ViewPropertyAnimatorCompatSet animatorSet2;
        ViewPropertyAnimatorCompat fadeOut;
        ViewPropertyAnimatorCompat fadeIn;
        if (z) {
            showForActionMode();
        } else {
            hideForActionMode();
        }
        if (ViewCompat.isLaidOut(this.tabContainer)) {
            if (z) {
                fadeOut = this.decorToolbar.setupAnimatorToVisibility(4, 100L);
                fadeIn = this.contextView.setupAnimatorToVisibility(0, 200L);
            } else {
                fadeIn = this.decorToolbar.setupAnimatorToVisibility(0, 200L);
                fadeOut = this.contextView.setupAnimatorToVisibility(8, 100L);
            }
            animatorSet2 = new ViewPropertyAnimatorCompatSet();
            animatorSet2.playSequentially(fadeOut, fadeIn);
            animatorSet2.start();
            return;
        }
        if (z) {
            this.decorToolbar.setVisibility(View.INVISIBLE);
            this.contextView.setVisibility(View.VISIBLE);
        } else {
            this.decorToolbar.setVisibility(View.VISIBLE);
            this.contextView.setVisibility(View.GONE);
        }
    }

    @Override // app.scan.ActionBar2
    public final ActionMode startActionMode(ActionMode.Callback callback) {
        if (this.actionMode != null) {
            this.actionMode.finish();
        }
        this.overlayLayout.setHideOnContentScrollEnabled(false);
        this.contextView.killMode();
        ActionModeImpl actionModeImpl = new ActionModeImpl(this.contextView.getContext(), callback);
        if (!actionModeImpl.createActionMode()) {
            return null;
        }
        this.actionMode = actionModeImpl;
        actionModeImpl.invalidate();
        this.contextView.initForMode(actionModeImpl);
        setActionModeShowing(true);
        this.contextView.sendAccessibilityEvent(32);
        return actionModeImpl;
    }

    /**
     * Animates only while the window is visible (visibility 0) and when animation is enabled or z
     * is set; otherwise it snaps into place.
     */
    private void animateShow(boolean z) {
        if (this.currentAnimator != null) {
            this.currentAnimator.cancel();
        }
        // The container becomes visible before any offset is applied, so the slide can be seen.
        this.tabContainer.setVisibility(View.VISIBLE);
        if (this.windowVisibility == View.VISIBLE && (this.showHideAnimation || z)) {
            this.tabContainer.setTranslationY(0.0f);
            // Start offset is the bar's height above its place, plus its window y when z is true.
            // For example, a bar 56 high at y 24 starts at -80 and decelerates to 0 over 250 ms.
            float height = -this.tabContainer.getHeight();
            if (z) {
                int[] iArr = {0, 0};
                this.tabContainer.getLocationInWindow(iArr);
                height -= iArr[1];
            }
            this.tabContainer.setTranslationY(height);
            ViewPropertyAnimatorCompatSet animatorSet2 = new ViewPropertyAnimatorCompatSet();
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(this.tabContainer).translationY(0.0f);
            animator.setUpdateListener(this.animationUpdateListener);
            animatorSet2.play(animator);
            // The content starts at the same offset so it moves in step with the bar.
            if (this.animateContent) {
                if (this.contentView != null) {
                    this.contentView.setTranslationY(height);
                    animatorSet2.play(ViewCompat.animate(this.contentView).translationY(0.0f));
                }
            }
            animatorSet2.setInterpolator(decelerateInterpolator);
            animatorSet2.setDuration(250L);
            animatorSet2.setListener(this.showListener);
            this.currentAnimator = animatorSet2;
            animatorSet2.start();
        } else {
            this.tabContainer.setAlpha(1.0f);
            this.tabContainer.setTranslationY(0.0f);
            if (this.animateContent) {
                if (this.contentView != null) {
                    this.contentView.setTranslationY(0.0f);
                }
            }
            // Without animation, the listener is called directly, giving the same end state as an
            // animated show.
            this.showListener.onAnimationEnd(null);
        }
        if (this.overlayLayout != null) {
            // Asks the overlay layout to apply window insets again now that the bar is shown.
            ViewCompat.requestApplyInsets(this.overlayLayout);
        }
    }

    /**
     * Works like animateShow in reverse. It slides the bar, and the content if it moves, up by the
     * bar's height plus its window y when z is true, accelerating over 250 ms; hideListener then
     * removes the container. Without animation it calls hideListener at once, so the bar vanishes
     * without moving.
     */
    private void animateHide(boolean z) {
        if (this.currentAnimator != null) {
            this.currentAnimator.cancel();
        }
        if (this.windowVisibility == View.VISIBLE && (this.showHideAnimation || z)) {
            this.tabContainer.setAlpha(1.0f);
            // The container is marked as transitioning for the slide; hideListener clears the flag
            // on both paths.
            this.tabContainer.setTransitioning(true);
            ViewPropertyAnimatorCompatSet animatorSet2 = new ViewPropertyAnimatorCompatSet();
            float height = -this.tabContainer.getHeight();
            if (z) {
                int[] iArr = {0, 0};
                this.tabContainer.getLocationInWindow(iArr);
                height -= iArr[1];
            }
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(this.tabContainer).translationY(height);
            animator.setUpdateListener(this.animationUpdateListener);
            animatorSet2.play(animator);
            if (this.animateContent) {
                if (this.contentView != null) {
                    animatorSet2.play(ViewCompat.animate(this.contentView).translationY(height));
                }
            }
            animatorSet2.setInterpolator(accelerateInterpolator);
            animatorSet2.setDuration(250L);
            animatorSet2.setListener(this.hideListener);
            this.currentAnimator = animatorSet2;
            animatorSet2.start();
            return;
        }
        this.hideListener.onAnimationEnd(null);
    }

    /**
     * The action mode given to clients. Its menu's item selections and mode changes go to the
     * client callback until finish clears it.
     */
    public final class ActionModeImpl extends ActionMode implements MenuBuilder.Callback {
        private ActionMode.Callback callback;
        private final Context context;
        final MenuBuilder menu;
        private WeakReference<View> customViewRef;

        public ActionModeImpl(Context context, ActionMode.Callback callback) {
            this.context = context;
            this.callback = callback;
            MenuBuilder menuBuilder = new MenuBuilder(context);
            // Items default to show-as-action-if-room (1).
            menuBuilder.setDefaultShowAsAction(1);
            this.menu = menuBuilder;
            this.menu.setCallback(this);
        }

        @Override // app.scan.ActionMode2
        public final MenuInflater getMenuInflater() {
            return new SupportMenuInflater(this.context);
        }

        @Override // app.scan.ActionMode2
        public final Menu getMenu() {
            return this.menu;
        }

        @Override // app.scan.ActionMode2
        public final void finish() {
            if (DecorActionBar.this.actionMode != this) {
                return;
            }
            // When hideRequested is true the bar will slide away, so the destroy callback waits
            // for hideListener. Otherwise it runs at once, before the bar is swapped back.
            if (!DecorActionBar.invert(DecorActionBar.this.hideRequested)) {
                DecorActionBar.this.pendingActionModeToFinish = this;
                DecorActionBar.this.actionModeCallback = this.callback;
            } else {
                this.callback.onDestroyActionMode(this);
            }
            // Once the callback is cleared, later menu selections return false and mode changes
            // are ignored.
            this.callback = null;
            DecorActionBar.this.setActionModeShowing(false);
            DecorActionBar.this.contextView.closeMode();
            DecorActionBar.this.decorToolbar.getViewGroup().sendAccessibilityEvent(32);
            // Restores the hide-on-content-scroll setting that startActionMode turned off.
            DecorActionBar.this.overlayLayout.setHideOnContentScrollEnabled(DecorActionBar.this.hideOnContentScrollEnabled);
            DecorActionBar.this.actionMode = null;
        }

        @Override // app.scan.ActionMode2
        public final CharSequence getTitle() {
            return DecorActionBar.this.contextView.getTitle();
        }

        @Override // app.scan.ActionMode2
        public final CharSequence getSubtitle() {
            return DecorActionBar.this.contextView.getSubtitle();
        }

        @Override // app.scan.ActionMode2
        public final void setTitleOptionalHint(boolean z) {
            super.setTitleOptionalHint(z);
            DecorActionBar.this.contextView.setTitleOptional(z);
        }

        @Override // app.scan.ActionMode2
        public final boolean isTitleOptional() {
            return DecorActionBar.this.contextView.isTitleOptional();
        }

        @Override // app.scan.ActionMode2
        public final View getCustomView() {
            if (this.customViewRef != null) {
                return this.customViewRef.get();
            }
            return null;
        }

        @Override // app.scan.ActionMode2
        public final void invalidate() {
            if (DecorActionBar.this.actionMode != this) {
                return;
            }
            MenuBuilder menuBuilder = this.menu;
            // Hold back item change notifications while the callback fills the menu.
            menuBuilder.stopDispatchingItemsChanged();
            try {
                this.callback.onPrepareActionMode(this, this.menu);
            } finally {
                menuBuilder.startDispatchingItemsChanged();
            }
        }

        /**
         * Called once by startActionMode, whose result decides whether the mode is kept or
         * startActionMode returns null.
         */
        public final boolean createActionMode() {
            MenuBuilder menuBuilder = this.menu;
            // Hold back item change notifications while the callback fills the menu.
            menuBuilder.stopDispatchingItemsChanged();
            try {
                return this.callback.onCreateActionMode(this, this.menu);
            } finally {
                menuBuilder.startDispatchingItemsChanged();
            }
        }

        @Override // app.scan.ActionMode2
        public final void setCustomView(View view) {
            DecorActionBar.this.contextView.setCustomView(view);
            // Kept only as a weak reference; the context bar holds the view itself.
            this.customViewRef = new WeakReference<>(view);
        }

        @Override // app.scan.ActionMode2
        public final void setSubtitle(CharSequence charSequence) {
            DecorActionBar.this.contextView.setSubtitle(charSequence);
        }

        @Override // app.scan.ActionMode2
        public final void setTitle(CharSequence charSequence) {
            DecorActionBar.this.contextView.setTitle(charSequence);
        }

        @Override // app.scan.ActionMode2
        public final void setSubtitle(int i) {
            setSubtitle(DecorActionBar.this.context.getResources().getString(i));
        }

        @Override // app.scan.ActionMode2
        public final void setTitle(int i) {
            setTitle(DecorActionBar.this.context.getResources().getString(i));
        }

        @Override // MenuBuilder.Callback
        public final boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
            if (this.callback != null) {
                return this.callback.onActionItemClicked(this, menuItem);
            }
            return false;
        }

        @Override // MenuBuilder.Callback
        public final void onMenuModeChange(MenuBuilder menuBuilder) {
            if (this.callback == null) {
                return;
            }
            invalidate();
            DecorActionBar.this.contextView.showOverflowMenu();
        }
    }
}
