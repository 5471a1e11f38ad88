/*
 * Builds and drives the side navigation drawer. onViewCreated binds each menu row view to a page
 * type and wires up clicks. onResume takes the drawer and the shared PageNavigator from the host
 * MainActivity, syncs row visibility and selection, and registers for page and subscription
 * callbacks. Every click and subscription change becomes a handler message, and handleMessage does
 * the work: it shows a page through the navigator, opens About, settings or a URL, toggles the
 * expandable "Learn More" list, or closes the drawer. onPageSelected and onPageWarningChanged
 * receive the navigator's reports and move the row highlight and status marker.
 */
package com.telteno.ms.ui.pagenavigation;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.scan.ActivationState;
import app.scan.SubscriptionInfo;
import app.scan.SubscriptionManager;

import com.telteno.ms.R;
import com.telteno.ms.engine.SecurityCodeCache;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.AboutActivity;
import com.telteno.ms.ui.LearnMoreItemAdapter;
import com.telteno.ms.ui.MainActivity;
import com.telteno.ms.ui.UiHelper;

public class NavigationMenuManager extends Fragment implements
        View.OnClickListener,
        PageNavigator.OnPageChangedListener,
        Handler.Callback,
        SubscriptionManager.StateListener {

    /**
     * Message codes for the handler. onClick and onStateChanged post these instead of acting
     * directly, so the work runs later in handleMessage on the handler's thread. This also lets a
     * pending drawer close be replaced by a delayed one.
     */
    private static final int MSG_CLOSE_DRAWER = 0x1;
    private static final int MSG_SAFE_STATUS_REFRESH = 0x2;
    private static final int MSG_ADD_DEVICE = 0x3;
    private static final int MSG_ABOUT = 0x4;
    private static final int MSG_SETTINGS = 0x5;
    private static final int MSG_MENU_ITEM = 0x6;
    private static final int MSG_UPDATE_VISIBILITY = 0x7;
    private static final int MSG_TOGGLE_LEARN_MORE = 0x8;
    private static final int MSG_LEARN_MORE_PAGE = 0x9;

    /**
     * An item in the Navigation Menu
     */
    class MenuItem {
        /**
         * View id of the row in the menu layout; it is also the key in menuItems and the value
         * carried in arg1 of MSG_MENU_ITEM.
         */
        final int id;
        final IPageNavigator.PageType pageType;
        final int badgeResId;
        /**
         * Filled in by addMenuItem from id; it stays null if the layout has no view with that id.
         */
        View view;

        public MenuItem(int id, IPageNavigator.PageType pageType, int badgeResId) {
            this.id = id;
            this.pageType = pageType;
            this.badgeResId = badgeResId;
        }
    }

    /**
     * Menu items
     */
    private final SparseArray<MenuItem> menuItems = new SparseArray<>();
    /**
     * Menu Drawer
     */
    private DrawerLayout drawerLayout;
    /**
     * Currently selected menu item or 0 for none
     */
    private int selectedItemId = 0;
    /**
     * Page navigator
     */
    private PageNavigator pageNavigator;
    /**
     * Learn More menu items
     */
    private LearnMoreItemAdapter adapter;
    /**
     * View that toggles "Learn More" menu list
     */
    private MenuItemView toggleView;
    /**
     * Container for the "Learn More" items
     */
    private ViewGroup menuList;
    /**
     * Main handler.
     */
    private Handler handler;

    @Nullable
    @Override
    public View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        ActivationState.getInstance();
        // Inflated with attachToRoot false, because the fragment framework attaches the returned
        // view to the container itself.
        final View navigationMenu = inflater.inflate(2131427450, container, false);

        UiHelper.readViewTag(navigationMenu);

        return navigationMenu;
    }

    @Override
    public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        menuGroupView = view.findViewById(R.id.menu_group_container);

        // Rows are bound here because addMenuItem reads getView(), which is set only after
        // onCreateView has returned; each row ties its view id to the page a click opens.
        addMenuItem(new MenuItem(R.id.menu_item_home,
                IPageNavigator.PageType.HOME,
                2131231427));

        addMenuItem(new MenuItem(R.id.menu_item_safe_status,
                IPageNavigator.PageType.SAFE_HOME,
                2131231426));

        addMenuItem(new MenuItem(R.id.menu_item_subscription,
                IPageNavigator.PageType.SUBSCRIBE, 0));

        addMenuItem(new MenuItem(R.id.menu_item_anti_virus,
                IPageNavigator.PageType.ANTI_VIRUS,
                2131231423));

        addMenuItem(new MenuItem(R.id.menu_item_finder,
                IPageNavigator.PageType.FINDER,
                0));

        addMenuItem(new MenuItem(R.id.menu_item_application_privacy,
                IPageNavigator.PageType.APPLICATION_PRIVACY,
                0));

        addMenuItem(new MenuItem(R.id.menu_item_browser,
                IPageNavigator.PageType.SAFE_BROWSER,
                0));

        addMenuItem(new MenuItem(R.id.menu_item_settings,
                IPageNavigator.PageType.SETTINGS,
                0));

        addMenuItem(new MenuItem(R.id.menu_item_parental_control,
                IPageNavigator.PageType.PARENTAL_CONTROL,
                2131231425));

        addMenuItem(new MenuItem(R.id.menu_item_statistics,
                IPageNavigator.PageType.STATISTICS,
                0));

        addMenuItem(new MenuItem(R.id.menu_item_younited,
                IPageNavigator.PageType.YOUNITED,
                0));

        addMenuItem(new MenuItem(R.id.menu_item_about,
                IPageNavigator.PageType.ABOUT,
                0));

        addMenuItem(new MenuItem(R.id.menu_item_cross_promo,
                IPageNavigator.PageType.CROSS_PROMO,
                0));

        // Every registered id must resolve to a view in the layout, or setting the click listener
        // here fails on a null view.
        for (int ii = 0; ii < menuItems.size(); ++ii) {

            menuItems.valueAt(ii).view.setOnClickListener(this);
        }

        adapter = new LearnMoreItemAdapter(getActivity());
        toggleView = view.findViewById(R.id.menu_item_learn_more);

        // Clicks on the toggle reach onClick and become MSG_TOGGLE_LEARN_MORE.
        toggleView.setOnClickListener(this);
        menuList = (ViewGroup) view.findViewById(R.id.menu_list);

        // The transition goes on menuList's parent so that showing or hiding menuList itself
        // animates as an appearing or disappearing child, over 200 ms.
        ViewGroup menuListContainer = (ViewGroup) menuList.getParent();

        if (menuListContainer != null) {

            // Layout transition for expanding/collapsing "Learn More" menu list
            final LayoutTransition learnMoringLayoutTransition = new LayoutTransition();
            learnMoringLayoutTransition.setDuration(200);

            final LayoutTransition.TransitionListener transitionListener = new LayoutTransition.TransitionListener() {

                @Override
                public void startTransition (LayoutTransition transition, ViewGroup container, View view, int transitionType) {

                }

                @Override
                public void endTransition (LayoutTransition transition, ViewGroup container, View view, int transitionType) {

                    // Once the list has finished appearing, the enclosing ScrollView scrolls to
                    // the bottom so the newly expanded items come into view; other transition
                    // types need no scroll.
                    if (transitionType == LayoutTransition.APPEARING) {

                        final ScrollView scrollParent = findScrollParent(container);

                        if (scrollParent != null) {

                            scrollParent.fullScroll(View.FOCUS_DOWN);
                        }
                    }
                }
            };
            learnMoringLayoutTransition.addTransitionListener(transitionListener);

            menuListContainer.setLayoutTransition(learnMoringLayoutTransition);
        }

        // Builds the Learn More rows now, so the toggle is hidden at once when the adapter is
        // empty.
        refreshMenuItems();

        // Created last, on the thread running onViewCreated, so handleMessage runs on that
        // thread's looper; onClick and onStateChanged rely on this field being set.
        handler = new Handler(this);
    }

    /**
     * Rebuilds the Learn More rows from the adapter; it runs from onViewCreated and, through
     * updateItemVisibility, on each resume and subscription change.
     */
    private void refreshMenuItems () {

        adapter.notifyDataSetChanged();

        // On an empty adapter only the toggle is hidden; menuList keeps any rows from an earlier
        // build.
        if (adapter.getCount() == 0) {

            // Hide "Learn More" menu item if the list is empty
            toggleView.setVisibility(View.GONE);

            return;
        }
        toggleView.setVisibility(View.VISIBLE);

        // Recreate "Learn More" menu items list
        menuList.removeAllViews();

        for (int ii = 0; ii < adapter.getCount(); ++ii) {

            final View itemView = adapter.getView(ii, null, menuList);
            // The adapter position is stored as a tag. onClick uses the tag's presence to tell
            // these rows from page rows, and MSG_LEARN_MORE_PAGE uses its value to fetch the item.
            // With three entries the rows carry tags 0, 1 and 2.
            itemView.setTag(R.id.navigation_menu_activity_learn_more_menu_item_id, ii);
            itemView.setOnClickListener(this);

            menuList.addView(itemView);
        }
    }

    private void closeDrawer () {

        // drawerLayout is null until the first onResume, so a close requested before then is
        // skipped.
        if (drawerLayout != null) {

            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    @Override
    public void onResume () {

        super.onResume();

        // The host must be MainActivity; the drawer and the navigator are read again on every
        // resume rather than kept from creation.
        MainActivity activity = (MainActivity) getActivity();

        drawerLayout = (DrawerLayout) activity.findViewById(R.id.home_drawer_layout);
        pageNavigator = activity.pageNavigator;

        updateItemVisibility();

        // Keyed by this class name, so registering again on a later resume replaces the entry
        // instead of adding a second listener.
        pageNavigator.listeners.put(getClass().getName(), this);
        // Highlights the row of the page the navigator already shows, since onPageSelected only
        // reports later switches.
        selectMenuItem(pageNavigator.currentPage);

        SubscriptionManager.getInstance().addListener(this);
    }

    /**
     * Undoes the subscription listener added in onResume.
     */
    @Override
    public void onPause () {

        SubscriptionManager.getInstance().removeListener(this);

        super.onPause();
    }

    @Override
    public final void onStateChanged (ServiceState serviceState, SubscriptionInfo subsInfo) {

        // Only posts a message, so visibility is recomputed in handleMessage on the handler's
        // thread and not inside the subscription callback.
        handler.sendEmptyMessage(MSG_UPDATE_VISIBILITY);
    }

    /**
     * Updates visibility of the menu items
     */
    private void updateItemVisibility () {

        Context context = getActivity();

        // Also rebuilds the Learn More rows, so one call refreshes the whole menu.
        refreshMenuItems();

        boolean groupHaveItems = false;

        for (int ii = 0; ii < menuItems.size(); ++ii) {

            final MenuItem menuItem = menuItems.valueAt(ii);
            final MenuItemView view = ((MenuItemView)menuItem.view);

            // There are two checks. With checkBuild true, the check decides whether the row shows
            // at all; with false, it decides whether the row is dimmed. For example, a page
            // enabled in the build but not allowed by the current license tier is visible and
            // dimmed.
            if (PageNavigator.isPageAvailable(context, menuItem.pageType, true)) {

                view.setVisibility(View.VISIBLE);
                // The group container stays visible only if at least one visible row is
                // selectable; hidden rows never count.
                groupHaveItems |= view.selectable;
                view.setDimmed(!PageNavigator.isPageAvailable(context, menuItem.pageType, false));
            }
            else {

                view.setVisibility(View.GONE);
                ActivationState.getInstance();
            }
        }

        ActivationState.getInstance();
        menuGroupView.setVisibility(groupHaveItems ? View.VISIBLE : View.GONE);

        ActivationState.getInstance();
        // The safe_status_menu_item row in the activity layout is hidden on every pass, whatever
        // the page checks return.
        getActivity().findViewById(R.id.safe_status_menu_item).setVisibility(View.GONE);
    }

    /**
     * Keyed by view id, so a second item with the same id replaces the first. It needs the
     * fragment view to exist, which the assert checks when assertions are enabled.
     */
    private void addMenuItem (MenuItem menuItem) {

        View view = getView();
        assert view != null;

        menuItem.view = view.findViewById(menuItem.id);
        menuItems.put(menuItem.id, menuItem);
    }

    /**
     * Handle menu item clicks
     *
     * @param view View that was clicked
     */
    @Override
    public void onClick (View view) {

        final int viewId = view.getId();

        // Checked first: tapping the row of the page already shown only closes the drawer, even
        // for rows that have their own branch below.
        if (viewId == selectedItemId) {

            handler.sendEmptyMessage(MSG_CLOSE_DRAWER);
        }
        else if (viewId == R.id.menu_item_safe_status) {

            // The safe status row refreshes the current page's view instead of navigating.
            handler.sendEmptyMessage(MSG_SAFE_STATUS_REFRESH);
        }
        else if (viewId == R.id.menu_item_about) {

            handler.sendEmptyMessage(MSG_ABOUT);
        }
        else if (viewId == R.id.menu_item_settings) {

            handler.sendEmptyMessage(MSG_SETTINGS);
        }
        else if (viewId == R.id.menu_item_learn_more) {

            handler.sendEmptyMessage(MSG_TOGGLE_LEARN_MORE);
        }
        else {

            // Handles rows with no branch of their own. A Learn More row carries its adapter
            // position as a tag and opens a URL; any other row is a page row and passes its view
            // id in arg1.
            final Integer learnMoreItemId = (Integer)view.getTag(R.id.navigation_menu_activity_learn_more_menu_item_id);

            if (learnMoreItemId != null) {

                final Message message = handler.obtainMessage(MSG_LEARN_MORE_PAGE, learnMoreItemId, 0);
                handler.sendMessage(message);
            }
            else {

                final Message message = handler.obtainMessage(MSG_MENU_ITEM, viewId, 0);
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Returns menu item view corresponding to specified PageType
     *
     * @param pageType PageType of the view
     */
    private MenuItemView findMenuItemView (IPageNavigator.PageType pageType) {

        // Linear scan that returns the first row with this page type, or null when the page has no
        // row here, such as UNINSTALL or BANKING_PROTECTION.
        for (int ii = 0; ii < menuItems.size(); ++ii) {

            final MenuItem menuItem = menuItems.valueAt(ii);

            if (menuItem.pageType == pageType) {

                return (MenuItemView) menuItem.view;
            }
        }

        return null;
    }

    /**
     * Handle page navigator events
     *
     * @param pageType Newly selected page type
     */
    @Override
    public final void onPageSelected (IPageNavigator.PageType pageType) {

        if (drawerLayout != null) {

            // The drawer closes on every page switch, whether the switch came from the menu or
            // from elsewhere.
            drawerLayout.closeDrawer(Gravity.LEFT);
        }

        selectMenuItem(pageType);
    }

    @Override
    public final void onPageWarningChanged (IPageNavigator.PageType pageType, PageNavigator.PageWarningLevel warningLevel) {

        // MEDIUM and HIGH turn the row's status marker on; NONE turns it off.
        boolean status = (warningLevel != PageNavigator.PageWarningLevel.NONE);

        final MenuItemView view = findMenuItemView(pageType);

        if (view != null) {

            view.setStatus(status);
        }
    }

    private void selectMenuItem (IPageNavigator.PageType pageType) {

        // The previous highlight is cleared first, so at most one row is selected. When the new
        // page has no row, none stays selected and selectedItemId remains 0.
        final MenuItem selectedMenuItem = menuItems.get(selectedItemId);

        if (selectedMenuItem != null) {

            selectedMenuItem.view.setSelected(false);
            selectedItemId = 0;
        }

        final View toSelect = findMenuItemView(pageType);

        if (toSelect != null) {

            selectedItemId = toSelect.getId();
            toSelect.setSelected(true);
        }
    }

    @Override
    public boolean handleMessage (Message msg) {

        final Context context = getActivity();

        switch (msg.what) {

            case MSG_SAFE_STATUS_REFRESH: {

                // Refreshes the fragment already shown instead of switching pages.
                UiHelper.refreshFeatureView(pageNavigator.currentFragment);

                // Any close already queued is removed first, so only the one delayed by 200 ms
                // runs.
                handler.removeMessages(MSG_CLOSE_DRAWER);
                handler.sendEmptyMessageDelayed(MSG_CLOSE_DRAWER, 200);

                // Each menu action records the same event code with the ordinal of its page type
                // and whether the page was shown.
                TrackingHelper.getInstance().trackEvent(36, IPageNavigator.PageType.SAFE_HOME.ordinal(), Boolean.TRUE);

                return (true);
            }
            case MSG_ADD_DEVICE: {

                UiHelper.openMarketPage(getActivity());

                TrackingHelper.getInstance().trackEvent(36, IPageNavigator.PageType.YOUNITED.ordinal(), Boolean.TRUE);

                return (true);
            }
            case MSG_ABOUT: {

                SecurityCodeCache.getInstance().codeEntered = false;

                Intent intent = new Intent(context, AboutActivity.class);
                // CLEAR_TOP reuses an About activity already in the task and finishes those above
                // it, instead of stacking another one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);

                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                closeDrawer();

                TrackingHelper.getInstance().trackEvent(36, IPageNavigator.PageType.ABOUT.ordinal(), Boolean.TRUE);

                return (true);
            }
            case MSG_SETTINGS: {

                UiHelper.openSettings(getActivity(), false);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                closeDrawer();

                TrackingHelper.getInstance().trackEvent(36, IPageNavigator.PageType.SETTINGS.ordinal(), Boolean.TRUE);

                return (true);
            }
            case MSG_MENU_ITEM: {

                // arg1 is the clicked row's view id set in onClick; only page rows reach this
                // branch, so the id is a key in menuItems.
                final int menuItemId = msg.arg1;
                final MenuItem menuItem = menuItems.get(menuItemId);

                boolean isAvailable = false;

                // This uses the license check (checkBuild false). An unlicensed page sends the
                // user to SUBSCRIBE when that is available, otherwise to HOME. For example, a
                // dimmed FINDER row opens SUBSCRIBE when the access check passes, and the event
                // records false.
                if (PageNavigator.isPageAvailable(context, menuItem.pageType, false) == true) {

                    pageNavigator.showPage(menuItem.pageType);
                    isAvailable = true;
                }
                else {

                    final boolean isSubscriptionAvailable =
                            PageNavigator.isPageAvailable(context,
                                    IPageNavigator.PageType.SUBSCRIBE,
                                    false);

                    if (isSubscriptionAvailable) {

                        pageNavigator.showPage(IPageNavigator.PageType.SUBSCRIBE);
                    }
                    else {

                        pageNavigator.showPage(IPageNavigator.PageType.HOME);
                    }
                }
                TrackingHelper.getInstance().trackEvent(36, menuItem.pageType.ordinal(), isAvailable);

                return (true);
            }
            case MSG_CLOSE_DRAWER: {

                if (drawerLayout != null) {

                    drawerLayout.closeDrawer(Gravity.LEFT);
                }

                return (true);
            }
            case MSG_UPDATE_VISIBILITY: {

                updateItemVisibility();

                return (true);
            }
            case MSG_TOGGLE_LEARN_MORE: {

                // Flips between VISIBLE and GONE; any other state, such as INVISIBLE, becomes
                // VISIBLE. Showing the list fires the appearing transition set in onViewCreated,
                // which then scrolls the menu down.
                final int visibility = menuList.getVisibility();
                menuList.setVisibility((visibility == View.VISIBLE) ? View.GONE : View.VISIBLE);

                return (true);
            }
            case MSG_LEARN_MORE_PAGE: {

                // arg1 is the adapter position from the row's tag. The item must be a String; its
                // placeholders are replaced before it is opened as a URL.
                final int itemId = msg.arg1;
                final Object item = adapter.getItem(itemId);

                final FragmentActivity activity = getActivity();
                final String tempAddress = (String) item;
                final String address = UiHelper.replacePlaceholders(activity, tempAddress);

                UiHelper.openUrl(activity, address);

                // Learn More clicks use their own event code, with the adapter position as the
                // value.
                TrackingHelper.getInstance().trackEvent(37, itemId);

                return true;
            }
            default: {

                return (false);
            }
        }
    }

    /**
     * Searches for the parent ScrollView
     *
     * @param view Child view
     * @return First parent that is instance of ScrollView
     */
    private static ScrollView findScrollParent (View view) {

        // The cast succeeds on the first ScrollView ancestor. Any other parent throws
        // ClassCastException, which moves the walk one level up, and reaching the root returns
        // null.
        ViewParent parent = view.getParent();

        while (parent != null) {

            try {

                return ((ScrollView) parent);
            }
            catch (ClassCastException e) {
                parent = parent.getParent();
            }
        }

        return null;
    }
    /**
     * Container of the menu group rows; updateItemVisibility shows it only while some visible row
     * is selectable.
     */
    private View menuGroupView;

}
