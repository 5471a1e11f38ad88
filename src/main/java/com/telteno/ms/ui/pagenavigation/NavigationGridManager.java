/*
 * Builds the navigation grid by turning a fixed, ordered list of page entries into GridItemView
 * cells inside a container, filtered and dimmed by PageNavigator's availability checks. Each cell
 * carries two tags: the page ordinal for click handling and tracking, and a name string for
 * lookup. A click goes to a page, an activity, settings or the main UI depending on the page type
 * and whether the page is active, and each handled click is tracked. The manager registers with
 * the PageNavigator so that warning changes update the matching cell's exclamation marker.
 */
package com.telteno.ms.ui.pagenavigation;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.BankingProtectionActivity;
import com.telteno.ms.ui.UiHelper;
import com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType;
import com.telteno.ms.ui.pagenavigation.PageNavigator.PageWarningLevel;

import java.util.ArrayList;

import app.scan.ActivationState;
import app.scan.NotificationIntents;

public class NavigationGridManager implements View.OnClickListener, PageNavigator.OnPageChangedListener
{
    private final PageNavigator pageNavigator;
    private final Context context;
    /**
     * May be null; refreshGrid and onPageWarningChanged then do nothing.
     */
    public final ViewGroup container;
    /**
     * The list order is the display order of the cells.
     */
    private final ArrayList<GridItem> items;

    final class GridItem
    {
        public PageType pageType;
        public int iconResId;
        public String label;

        public GridItem(PageType pageType, int iconResId, String label)
        {
            this.pageType = pageType;
            this.iconResId = iconResId;
            this.label = label;
        }
    }

    public NavigationGridManager(Context c, PageNavigator pageNavigator, ViewGroup container)
    {
        this.context = c;
        this.pageNavigator = pageNavigator;
        this.container = container;

        items = new ArrayList<GridItem>();

        Resources r = context.getResources();
        // Labels given as literals go through wrapText; resource strings are used as they are.
        items.add(new GridItem(PageType.SAFE_HOME, R.drawable.ic_mysafe, wrapText("My Acme Portal")));
        items.add(new GridItem(PageType.ANTI_VIRUS, R.drawable.ic_antivirus, r.getString(R.string.menu_antivirus)));
        items.add(new GridItem(PageType.FINDER, R.drawable.ic_family_finder, r.getString(R.string.menu_borg)));
        items.add(new GridItem(PageType.APPLICATION_PRIVACY, R.drawable.ic_app_privacy, r.getString(R.string.menu_privacy)));

        ActivationState.getInstance();
        items.add(new GridItem(PageType.PARENTAL_CONTROL, R.drawable.ic_myfs, r.getString(R.string.menu_pc)));

        items.add(new GridItem(PageType.SAFE_BROWSER, R.drawable.ic_safe_browser, r.getString(R.string.menu_safe_browser)));
        items.add(new GridItem(PageType.BANKING_PROTECTION, R.drawable.ic_banking, r.getString(R.string.banking_protection)));
        items.add(new GridItem(PageType.YOUNITED, R.drawable.ic_younited, wrapText("Younited")));
        items.add(new GridItem(PageType.STATISTICS, R.drawable.ic_statistics, r.getString(R.string.menu_statistics)));
        items.add(new GridItem(PageType.SUBSCRIBE, R.drawable.ic_subscription, r.getString(R.string.my_subscription)));

        items.add(new GridItem(PageType.UNINSTALL, R.drawable.ic_uninstall, r.getString(R.string.uninstall)));

        items.add(new GridItem(PageType.CROSS_PROMO, R.drawable.ic_navigation_crosspromo, r.getString(R.string.cp_title)));

        // Runs before registration, so the first grid reflects the state at construction time.
        refreshGrid();

        // Registered under the class name, so any other instance registering the same way uses the
        // same key.
        pageNavigator.listeners.put(getClass().getName(), this);
    }

    /**
     * Splits a label longer than 15 characters by turning the space nearest its middle into a
     * newline; shorter labels, and labels without spaces, come back unchanged. Example: "one two
     * three four five" has length 23 and half 11; the last space before the middle is at 7
     * (distance 4) and the first after it is at 13 (distance 2), so 13 wins and the result is "one
     * two three\nfour five".
     */
    private static String wrapText(String orig)
    {
        int length = orig.length();
        if (length > 15)
        {
            int halfLength = length / 2;
            int firstHalfWhiteSpaceIndex = orig.substring(0, halfLength).lastIndexOf(' ');
            int secondHalfWhiteSpaceIndex = (orig.substring(halfLength, length).indexOf(' ') < 0) ? -1 : orig.substring(halfLength, length).indexOf(' ') + halfLength;

            if (firstHalfWhiteSpaceIndex >= 0 || secondHalfWhiteSpaceIndex >= 0)
            {
                int latterSpace = secondHalfWhiteSpaceIndex - halfLength;
                int earlierSpace = halfLength - firstHalfWhiteSpaceIndex;
                // The later space wins only when it is strictly closer, so ties go to the earlier
                // one. When only one half has a space, latterSpace is either negative or smaller
                // than earlierSpace, so that space is chosen.
                int index = (latterSpace >= 0 && latterSpace < earlierSpace) ? secondHalfWhiteSpaceIndex : firstHalfWhiteSpaceIndex;
                orig = orig.substring(0, index) + "\n" + orig.substring(index + 1, length);
            }
        }

        return orig;
    }

    public final void refreshGrid()
    {
        if (container == null)
            return;

        // Clearing first lets the method run again without duplicating cells.
        container.removeAllViews();
        for (GridItem item : items)
        {
            // The check with true decides whether a cell appears at all; the check with false only
            // decides whether it is dimmed.
            if (PageNavigator.isPageAvailable(context, item.pageType, true))
            {
                final boolean pageActive = PageNavigator.isPageAvailable(context, item.pageType, false);

                GridItemView view = new GridItemView(context);
                view.setDimmed(!pageActive);
                view.setItemImage(item.iconResId);
                view.setText(item.label);
                view.setOnClickListener(this);
                // onClick maps this ordinal back to a PageType through values(), so it must stay
                // an index into that enum.
                view.setTag(R.id.analytics_position, item.pageType.ordinal());
                // onPageWarningChanged finds the cell by this string.
                view.setTag("GRID_ITEM_TAG_" + item.pageType.toString());

                // Pages outside restrictedPages must have an entry in pageItems.
                final PageWarningLevel warningLevel = PageNavigator.restrictedPages.contains(item.pageType)
                        ? PageWarningLevel.NONE
                        : pageNavigator.pageItems.get(item.pageType).warningLevel;
                view.setExclamationVisibility(warningLevel == PageWarningLevel.NONE ? View.GONE : View.VISIBLE);

                this.container.addView(view);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        boolean pageActive;
        final Integer positionTag = (Integer)view.getTag(R.id.analytics_position);
        // Views without the position tag are ignored, and nothing is tracked for them.
        if (positionTag != null)
        {
            PageType pageType = PageType.values()[positionTag];
            pageActive = PageNavigator.isPageAvailable(context, pageType, false);

            // The home entry refreshes the current fragment's feature view and always counts as
            // active for tracking.
            if (pageType == PageType.SAFE_HOME)
            {
                UiHelper.refreshFeatureView(pageNavigator.currentFragment);
                pageActive = true;
            }
            else if (pageType == PageType.BANKING_PROTECTION && pageActive)
            {
                Intent newIntent = new Intent(context, BankingProtectionActivity.class);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(newIntent);
                // Needs currentFragment to be attached to an activity, because the slide
                // transition is set on that activity.
                pageNavigator.currentFragment.getActivity().overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_out);
            }
            else if (pageType == PageType.UNINSTALL)
            {
                UiHelper.openSettings(context, true);
                pageActive = true;
            }
            else if (!pageActive)
            {
                // An inactive page opens the main UI instead of the page itself.
                context.startActivity(NotificationIntents.createMainUiIntent(context));
            }
            else
            {
                pageNavigator.showPage(pageType);
            }
            // Track the click:
            TrackingHelper.getInstance().trackEvent(35, positionTag, pageActive);
        }
    }

    @Override
    public final void onPageSelected(PageType newPage) { }

    @Override
    public final void onPageWarningChanged(PageType changedPage, PageWarningLevel level)
    {
        if (container == null)
            return;

        // Returns null when the page has no cell, for example when refreshGrid filtered it out;
        // nothing changes then.
        GridItemView itemView = (GridItemView)this.container.findViewWithTag("GRID_ITEM_TAG_" + changedPage.toString());
        if (itemView != null)
        {
            itemView.setExclamationVisibility(level == PageWarningLevel.NONE ? View.GONE : View.VISIBLE);
        }
    }
}
