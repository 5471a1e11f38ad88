/*
 * Switches the activity's main content between pages, each a PageType tied to a fragment class in
 * pageItems. isPageAvailable decides from feature flags, the license tier, subscription state and
 * whether the user is a child profile whether a page may be shown. showPage checks this, swaps the
 * fragment through showFragment and records currentPage and currentFragment. Page switches and
 * warning-level changes are posted to a handler rather than reported at once; handleMessage later
 * calls each registered OnPageChangedListener. The constructor registers the pages and shows HOME.
 */
package com.telteno.ms.ui.pagenavigation;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.scan.ActivationState;
import app.scan.FeatureFlag;
import com.telteno.ms.settings.ApplicationSettings;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import app.scan.ProtectionManager;
import app.scan.SubscriptionInfo;
import app.scan.SubscriptionManager;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.AntiVirusFragmentIdle;
import com.telteno.ms.ui.AppPrivacyFragment;
import com.telteno.ms.ui.CrossPromoFragment;
import com.telteno.ms.ui.FinderFragment;
import com.telteno.ms.ui.HomeFragment;
import com.telteno.ms.ui.familyrules.FamilyRulesFragment;
import com.telteno.ms.ui.SafeBrowserFragment;
import com.telteno.ms.ui.StatisticsFragment;
import com.telteno.ms.ui.UiHelper;
import com.telteno.ms.ui.UpgradeFragment;
import com.telteno.ms.ui.YounitedFragment;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Page navigation (fragment switching)
 *
 */
public class PageNavigator implements IPageNavigator, Handler.Callback {

    /**
     * List of page types, which are restricted for the PARENTAL_CONTROL users
     */
    final static List<PageType> restrictedPages = Arrays.asList(
            PageType.SAFE_HOME,
            PageType.STATISTICS,
            PageType.UNINSTALL,
            PageType.YOUNITED,
            PageType.BANKING_PROTECTION
    );

    /**
     * Fragment manager
     */
    private final FragmentManager fragmentManager;

    /**
     * Current fragment
     */
    public Fragment currentFragment;

    /**
     * Current page
     */
    public PageType currentPage;

    /**
     * All the available pages
     */
    public final Hashtable<PageType, PageItem> pageItems;

    /**
     * Current page navigation listeners
     */
    final ConcurrentHashMap<String, OnPageChangedListener> listeners;

    /**
     * Main handler
     */
    private final Handler handler;

    /**
     * Construct for the specified activity
     */
    public PageNavigator(@NonNull FragmentActivity activity) {

        fragmentManager = activity.getSupportFragmentManager();

        pageItems = new Hashtable<>();
        // Keyed by listener name, so registering again under the same key replaces the old
        // listener. Iterating this concurrent map in handleMessage does not fail if entries change
        // meanwhile.
        listeners = new ConcurrentHashMap<>(3);

        // Bound to the constructing thread's looper; page events are delivered through it.
        handler = new Handler(this);

        // Only the types registered below have items; showPage returns without switching for any
        // other type, such as ABOUT, SETTINGS or SAFE_HOME.
        PageItem pageItem = new PageItem(PageType.HOME, HomeFragment.class);
        pageItems.put(pageItem.type, pageItem);

        // ANTI_VIRUS starts with the idle fragment; each time the page is shown, showPage replaces
        // this class with the scan state's fragment class.
        pageItem = new PageItem(PageType.ANTI_VIRUS, AntiVirusFragmentIdle.class);
        pageItems.put(pageItem.type, pageItem);

        pageItem = new PageItem(PageType.FINDER, FinderFragment.class);
        pageItems.put(pageItem.type, pageItem);

        pageItem = new PageItem(PageType.APPLICATION_PRIVACY, AppPrivacyFragment.class);
        pageItems.put(pageItem.type, pageItem);

        ActivationState.getInstance();
        pageItem = new PageItem(PageType.PARENTAL_CONTROL, FamilyRulesFragment.class);
        pageItems.put(pageItem.type, pageItem);

        pageItem = new PageItem(PageType.SAFE_BROWSER, SafeBrowserFragment.class);
        pageItems.put(pageItem.type, pageItem);

        pageItem = new PageItem(PageType.SUBSCRIBE, UpgradeFragment.class);
        pageItems.put(pageItem.type, pageItem);

        pageItem = new PageItem(PageType.STATISTICS, StatisticsFragment.class);
        pageItems.put(pageItem.type, pageItem);

        pageItem = new PageItem(PageType.CROSS_PROMO, CrossPromoFragment.class);
        pageItems.put(pageItem.type, pageItem);

        pageItem = new PageItem(PageType.YOUNITED, YounitedFragment.class);
        pageItems.put(pageItem.type, pageItem);

        // currentFragment is still null, so showPage shows HOME even though currentPage already
        // equals it.
        currentPage = PageType.HOME;
        showPage(currentPage);
    }


    /**
     * Check if the page with the specified type is available
     */
    public static boolean isPageAvailable (final Context context, final PageType pageType, final boolean checkBuild) {

        // A child profile means both settings are true: signed in to the parenting service and
        // having the child profile type.
        final ApplicationSettings settings = ApplicationSettings.isBatchEditing();
        final boolean isParentalControlUser = settings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)
                && settings.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD);

        // checkBuild true asks whether the feature is enabled in this build; false asks whether
        // the current license tier allows it. Feature pages below choose between these two checks.
        switch (pageType) {
        case HOME: {
            return true;
        }
        // SAFE_HOME is reported unavailable in both modes, so its menu row stays hidden and
        // showPage never shows it.
        case SAFE_HOME:
            ActivationState.getInstance();
            return false;

        case FINDER: {
            final FeatureFlag finderFeature = FeatureFlag.FINDER;

            return (checkBuild ? finderFeature.isEnabled(context) : FeatureFlag.LicenseTier.current().isAllowed(context, finderFeature));
        }
        case APPLICATION_PRIVACY: {
            final FeatureFlag privacyFeature = FeatureFlag.APPLICATION_PRIVACY;

            return (checkBuild ? privacyFeature.isEnabled(context) : FeatureFlag.LicenseTier.current().isAllowed(context, privacyFeature));
        }
        case ANTI_VIRUS: {
            final FeatureFlag antiVirusFeature = FeatureFlag.ANTI_VIRUS;

            return (checkBuild ? antiVirusFeature.isEnabled(context) : FeatureFlag.LicenseTier.current().isAllowed(context, antiVirusFeature));
        }
        case PARENTAL_CONTROL:
            final FeatureFlag parentalControlFeature = FeatureFlag.PARENTAL_CONTROL;

            return (checkBuild ? parentalControlFeature.isEnabled(context)
                                : FeatureFlag.LicenseTier.current().isAllowed(context, parentalControlFeature));
        case SAFE_BROWSER: {
            final FeatureFlag browserProtectionFeature = FeatureFlag.BROWSING_PROTECTION;

            return (checkBuild ? browserProtectionFeature.isEnabled(context) : FeatureFlag.LicenseTier.current().isAllowed(context, browserProtectionFeature));
        }
        case BANKING_PROTECTION:
            // Child profiles are refused first; otherwise this page passes the same build or
            // license check as the other features.
            if (isParentalControlUser) {
                return false;
            }
            if (checkBuild) {
                if (!FeatureFlag.BANKING_PROTECTION.isEnabled(context)) {
                    return false;
                }
            }
            else {
                final FeatureFlag bankingProtectionFeature= FeatureFlag.BANKING_PROTECTION;
                if (!FeatureFlag.LicenseTier.current().isAllowed(context, bankingProtectionFeature)) {
                    return false;
                }
            }
            return true;
        case YOUNITED: {
            // This page ignores checkBuild and always uses the license tier check, after ruling
            // out child profiles.
            if (isParentalControlUser) {
                return false;
            }

            final FeatureFlag younitedFeature = FeatureFlag.YOUNITED;

            return (FeatureFlag.LicenseTier.current().isAllowed(context, younitedFeature));
        }
        case SUBSCRIBE: {
            if (isParentalControlUser) {
                return false;
            }
            // For non-child users, availability rests on ActivationState.isAccessGranted with the
            // current subscription info and service state.
            final SubscriptionInfo subscription = SubscriptionManager.getInstance().getSubscriptionInfo();
            final ServiceState state = SubscriptionManager.getInstance().getServiceState();

            ActivationState.getInstance();

            return ActivationState.isAccessGranted(subscription, state);
        }
        case STATISTICS:
            return (isParentalControlUser == false);
        case ABOUT:
        case SETTINGS:
            return true;
        case UNINSTALL:
            // Available only to a non-child user whose license status is Expired.
            if (isParentalControlUser) {
                return false;
            }
            return (UiHelper.getLicenseStatus() == SubscriptionInfo.ActivationStatus.Expired);
        case CROSS_PROMO:
        {
            if (isParentalControlUser) {
                return false;
            }

            return true;
        }
        default: {
            return false;
        }
        }
    }

    /**
     * Switch to the page with the specified type
     */
    public final void showPage (PageType pageType) {

        // Uses the application context and the build check (true); the license tier is not checked
        // here.
        final Context context = MobileSecurityApplication.getInstance();
        final boolean isAvailable = isPageAvailable(context, pageType, true);

        if (isAvailable == false) {

            final Object[] unavailableArgs = {pageType};

            return;
        }
        // Types with no PageItem return here without switching.
        final PageItem pageItem = pageItems.get(pageType);

        if (pageItem == null) {

            return;
        }

        final Object[] switchArgs = {currentPage, pageType};

        boolean sameFragment;

        // For ANTI_VIRUS the stored class is swapped for the scan state's fragment class, and if
        // the two differ the page is shown again even when it is current. For example, on
        // ANTI_VIRUS with the idle class stored, a scan handler returning another class gives
        // sameFragment false and the fragment is replaced.
        if (pageType == PageType.ANTI_VIRUS) {

            // The anti-virus page fragment depends on the current scan state
            final Class scanFragmentClass = ProtectionManager.getInstance().getScanStateHandler().getFragmentClass();

            sameFragment = pageItem.fragmentClass.getName().equals(scanFragmentClass.getName());
            pageItem.fragmentClass = scanFragmentClass;
        }
        else {

            sameFragment = true;
        }

        // A switch happens when no fragment is shown yet, the page differs, or the anti-virus
        // fragment class changed. Otherwise reselecting the current page does nothing and posts no
        // event.
        final boolean showPage = ((currentFragment == null) || (currentPage != pageType) || (sameFragment == false)) ? true : false;

        if (showPage == false) {

            return;
        }
        // currentPage is updated after showFragment, and listeners learn of the switch only when
        // the posted SELECTED message is handled.
        showFragment(pageItem.fragmentClass);
        currentPage = pageType;

        handler.sendEmptyMessage(PAGE.SELECTED);
    }

    /**
     * Update page warning level
     * @param pageType PageType of the page
     * @param warningLevel WarningLevel for the page
     */
    public final void setWarningLevel(PageType pageType, PageWarningLevel warningLevel) {

        // pageType must be one registered in the constructor. The level is stored on its PageItem
        // and also posted to listeners.
        final PageItem pageItem = pageItems.get(pageType);

        pageItem.warningLevel = warningLevel;

        // Both enums travel as ordinals in arg1 and arg2 and are turned back into values in
        // handleMessage. HIGH, for example, is sent as 2 and read back as
        // PageWarningLevel.values()[2].
        Message message = handler.obtainMessage(PAGE.WARNING_CHANGED, pageType.ordinal(), warningLevel.ordinal());

        handler.sendMessage(message);
    }

    /**
     * Handle messages
     *
     * @param message Message
     * @return Returns True if handled
     */
    @Override
    public boolean handleMessage(Message message) {

        switch (message.what) {

        case PAGE.SELECTED: {

            // Listeners receive currentPage as it is when the message is handled, not when it was
            // posted, so two quick switches report the later page twice.
            for (String key : listeners.keySet()) {

                listeners.get(key).onPageSelected(currentPage);
            }
            return (true);
        }
        case PAGE.WARNING_CHANGED: {

            final PageType pageType = PageType.values()[message.arg1];
            final PageWarningLevel warningLevel = PageWarningLevel.values()[message.arg2];


            for (String key : listeners.keySet()) {

                listeners.get(key).onPageWarningChanged(pageType, warningLevel);
            }
            return true;
        }
        default: {

            return (false);
        }
        }
    }

    /**
     * Show the specified fragment.
     *
     * @param fragmentClass Class of the fragment to show.
     */
    public final void showFragment(final Class<? extends Fragment> fragmentClass) {

        final Fragment newFragment;

        try {
            // newInstance needs a public no-argument constructor. On any failure the method
            // returns without a transaction, and currentFragment is unchanged.
            newFragment = fragmentClass.newInstance();
        }
        catch (Exception e) {

            return;
        }
        FragmentManager manager = fragmentManager;
        final FragmentTransaction transaction = manager.beginTransaction();

        // Transition 0 means no transition animation.
        transaction.setTransition(0);

        final int id = R.id.main_content;
        final String tag = null;
        final int flags = 2;
        // Replaces whatever fragment is in main_content. commit schedules the transaction rather
        // than running it at once, yet currentFragment is set right away.
        transaction.replace(id, newFragment, tag);

        transaction.commit();

        currentFragment = newFragment;
    }

    /**
     * Represents a warning level of a page.
     */
    public enum PageWarningLevel {
        /**
         * No warning is shown.
         */
        NONE,
        /**
         * Medium warning level.
         */
        MEDIUM,
        /**
         * The highest warning level.
         */
        HIGH
    }

    /**
     * Represents an item in the page navigation.
     * One item means one page and one fragment class.
     */
    public class PageItem {

        /**
         * Page type
         */
        IPageNavigator.PageType type;
        /**
         * Fragment class
         */
        public Class<? extends Fragment> fragmentClass;
        /**
         * Warning level
         */
        PageWarningLevel warningLevel;

        /**
         * Main page constructor
         *
         * @param type Page type
         * @param fragmentClass Fragment class
         */
        public PageItem(PageType type, final Class fragmentClass) {

            this.type = type;
            this.fragmentClass = fragmentClass;
            // Each page starts with no warning until setWarningLevel changes it.
            warningLevel = PageWarningLevel.NONE;
        }
    }

    /**
     * Listener that is notified about page changes.
     */
    public interface OnPageChangedListener {
        /**
         * Called when the user navigates from one page to another.
         *
         * @param pageType PageType that is now selected
         */
        void onPageSelected(PageType pageType);

        /**
         * Called when the page warning level change.
         *
         * @param pageType PageType that is notifying the change.
         * @param warningLevel Warning level.
         */
        void onPageWarningChanged(PageType pageType, PageWarningLevel warningLevel);
    }

    /**
     * Message codes of the page navigator handler
     */
    private interface PAGE {

        /**
         * Indicates page switching
         */
        int SELECTED = 0x01C;
        /**
         * Indicates that warning level has changed
         */
        int WARNING_CHANGED = 0x01E;
    }
}
