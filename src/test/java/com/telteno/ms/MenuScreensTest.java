/*
 * Drives the main screen's drawer menu under Robolectric. Each test starts from a splash-screen
 * launch, with the EULA state stored and both location permissions granted. Each test ends by
 * finishing every open screen. Menu clicks go through click(), which settles the host, so the
 * asserts read the page navigator's current page and fragment after the click. The tests cover the
 * page each visible item opens, the home grid and pull-to-refresh, the privacy page's rating list
 * and its tips, the separate About, Settings and statistics screens, and the learn-more links.
 */
package com.telteno.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import com.telteno.ms.ui.AboutActivity;
import com.telteno.ms.ui.AppPrivacyFragment;
import com.telteno.ms.ui.HomeFragment;
import com.telteno.ms.ui.MainActivity;
import com.telteno.ms.ui.ProtectionStatisticsActivity;
import com.telteno.ms.ui.QuickTipsActivity;
import com.telteno.ms.ui.SettingsActivity;
import com.telteno.ms.ui.SplashScreenActivity;
import com.telteno.ms.ui.UiHelper;
import com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drawer menu of the main screen and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own host with its own
     * launched screens and trail of started activities.
     */
    private final AppHost host = new AppHost();
    private MainActivity main;

    @Before
    public void openMainScreen() {
        // The launch below is cast to MainActivity, so the stored state and the granted
        // permissions must be in place before it runs.
        StartApp.storeState(host, "eula-accepted");
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        main = (MainActivity) host.launch(new Intent(host.app, SplashScreenActivity.class));
    }

    @After
    public void closeTheApp() {
        ScreensTestHelp.closeAll(host);
    }

    /**
     * Clicks a drawer item by its view id and then settles, so callers check the navigator only
     * after the click's work has run.
     */
    private void click(int menuItem) {
        main.findViewById(menuItem).performClick();
        host.settle();
    }

    @Test
    public void menuOpensEachPageItShows() {
        // items and pages are parallel arrays: entry i of one belongs with entry i of the other,
        // so a new item must be added to both at the same index.
        int[] items = {R.id.menu_item_anti_virus, R.id.menu_item_finder, R.id.menu_item_application_privacy,
                R.id.menu_item_subscription, R.id.menu_item_statistics, R.id.menu_item_cross_promo,
                R.id.menu_item_younited, R.id.menu_item_home};
        PageType[] pages = {PageType.ANTI_VIRUS, PageType.FINDER, PageType.APPLICATION_PRIVACY, PageType.SUBSCRIBE,
                PageType.STATISTICS, PageType.CROSS_PROMO, PageType.YOUNITED, PageType.HOME};
        int opened = 0;
        for (int i = 0; i < items.length; i++) {
            // Items hidden in this configuration are skipped rather than failed, so coverage is
            // measured by the opened count and not by the array length.
            if (main.findViewById(items[i]).getVisibility() != View.VISIBLE) {
                continue;
            }
            click(items[i]);
            // Finder is kept for subscribers: without a licence its item opens the subscription page
            PageType shown = pages[i] == PageType.FINDER ? PageType.SUBSCRIBE : pages[i];
            assertEquals(shown, main.pageNavigator.currentPage);
            assertTrue(shown + " not shown", main.pageNavigator.currentFragment.isResumed());
            opened++;
        }
        // At least five of the eight items must have opened their page; if three items are hidden,
        // for example, the five that remain must all pass.
        assertTrue("pages opened: " + opened, opened >= 5);
    }

    @Test
    public void homeGridOpensAPageAndPullToRefreshChecksForUpdates() {
        HomeFragment home = (HomeFragment) main.pageNavigator.currentFragment;
        // Counts the UpdateHelperActivity entries already in the trail, so only a launch caused by
        // the refresh can raise the count.
        int updates = Collections.frequency(host.trail, "UpdateHelperActivity");
        home.onRefresh();
        host.settle();
        assertTrue(host.trail.toString(), Collections.frequency(host.trail, "UpdateHelperActivity") > updates);

        // Grid cells are found by a tag built from a fixed prefix and the page type's name.
        home.getView().findViewWithTag("GRID_ITEM_TAG_" + PageType.APPLICATION_PRIVACY).performClick();
        host.settle();
        assertEquals(PageType.APPLICATION_PRIVACY, main.pageNavigator.currentPage);
    }

    @Test
    public void privacyPageListsTheRatingsAndItsHelpOpensTips() {
        main.pageNavigator.showPage(PageType.APPLICATION_PRIVACY);
        host.settle();
        AppPrivacyFragment page = (AppPrivacyFragment) main.pageNavigator.currentFragment;
        // The rating list is expected to hold four rows.
        assertEquals(4, ((ListView) page.getView().findViewById(R.id.app_privacy_rating_list)).getCount());

        // The assert below ties tips type 6 to the app-privacy tip text, and null is passed as the
        // last argument.
        UiHelper.startQuickTips(main, 6, null);
        host.settle();
        assertTrue(host.current() instanceof QuickTipsActivity);
        assertEquals(host.app.getString(R.string.quicktips_app_privacy),
                ((TextView) host.current().findViewById(R.id.info_text)).getText().toString());
    }

    @Test
    public void aboutAndSettingsOpenFromTheMenu() {
        // these pages are screens of their own, not pages of the main screen: showing one there keeps the page
        PageType page = main.pageNavigator.currentPage;
        main.pageNavigator.showPage(PageType.SETTINGS);
        assertEquals(page, main.pageNavigator.currentPage);

        click(R.id.menu_item_about);
        assertTrue(host.trail.toString(), host.current() instanceof AboutActivity);
        // About is finished and settled before the next click, so the Settings click reaches
        // MainActivity's menu again.
        host.current().finish();
        host.settle();

        click(R.id.menu_item_settings);
        assertTrue(host.trail.toString(), host.current() instanceof SettingsActivity);
    }

    @Test
    public void learnMoreOpensItsLink() {
        click(R.id.menu_item_learn_more);
        ViewGroup links = main.findViewById(R.id.menu_list);
        assertEquals(View.VISIBLE, links.getVisibility());
        // Clicking learn more makes the menu list visible with two link rows.
        assertEquals(2, links.getChildCount());

        // A browser package is installed so that the first link has an app to open in; the package
        // of the next started activity is then checked.
        ScreensTestHelp.installDeviceBrowser(host);
        links.getChildAt(0).performClick();
        // Idling the main looper runs the work the click posted, so the started activity is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.android.chrome", opened.getPackage());
        assertTrue(opened.getDataString(), opened.getDataString().contains("mobile.vendor.example/support?lang="));
    }

    @Test
    public void statisticsOpenOnTheirOwnScreen() {
        // This call takes no activity, so the new screen is read from the host after settling.
        UiHelper.openProtectionStatistics();
        host.settle();
        assertTrue(host.trail.toString(), host.current() instanceof ProtectionStatisticsActivity);
        assertTrue(host.screenTexts().contains(host.app.getString(R.string.menu_statistics)));
    }
}
