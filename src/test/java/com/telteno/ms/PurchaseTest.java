/*
 * Tests in-app purchase from the subscription page against the billing service built in set-up,
 * whose binder is registered for the store's billing bind intent. Set-up waits up to 20 seconds
 * for the application to initialise, launches MainActivity and shows the subscription page. buy()
 * taps Buy and polls until the product dialog lists rows. Products are then picked by their shown
 * title, and each outcome is confirmed by waiting for a message text on screen. The second test
 * marks a product paid and replays the checkout's result into onActivityResult.
 */
package com.telteno.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.ui.MainActivity;
import com.telteno.ms.ui.pagenavigation.IPageNavigator.PageType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import stubs.billing.StoreBillingService;

/**
 * In-app purchase from the subscription page's Buy button: product ids from the purchase server
 * stand-in, their details from the store's billing service stand-in (handed to the bind, as
 * Robolectric runs no bound service), which refuses unpaid purchases.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends CloudStub {
    private final AppHost host = new AppHost();
    private StoreBillingService store;
    private MainActivity main;

    @Before
    public void openSubscriptionPage() {
        StartApp.storeState(host, "eula-accepted");
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The instance is kept in store, so tests mark products paid on the same object whose
        // binder answers the bind.
        store = Robolectric.buildService(StoreBillingService.class).create().get();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // A bind request matching this intent gets this component name and this binder back.
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(host.app, StoreBillingService.class), store.onBind(bind));
        // Polls for at most 20 seconds, settling each round; if initialisation never finishes,
        // set-up carries on and the later waits fail instead.
        for (long end = System.currentTimeMillis() + 20000; !MobileSecurityApplication.getInstance().isInitialized()
                && System.currentTimeMillis() < end; ) {
            host.settle();
        }
        main = (MainActivity) host.launch(new Intent(host.app, MainActivity.class));

        main.pageNavigator.showPage(PageType.SUBSCRIBE);
        host.settle();
    }

    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the first sleep, so a condition that is already true
        // returns at once. Otherwise this polls every 50 ms for up to 30 seconds, settling each
        // round; on timeout the assert fails with the screen's texts.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue(what + "; on screen: " + host.screenTexts(), System.currentTimeMillis() < end);
            host.settle();
        }
    }

    /** Taps Buy and waits for the product list dialog. */
    private ListView buy() throws InterruptedException {
        main.findViewById(R.id.buttonBuy).performClick();
        // Checks the dialog, then its product list, then the row count, so each lookup runs only
        // after the one before it is non-null.
        await("no product list", () -> host.dialog() != null && host.dialog().findViewById(R.id.product_list) != null
                && ((ListView) host.dialog().findViewById(R.id.product_list)).getCount() > 0);
        return host.dialog().findViewById(R.id.product_list);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built through the adapter with no recycled view, so titles can be read
            // for rows that were never laid out.
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.fsms_list_item_product_title);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    private void choose(ListView list, String title) {
        // The title must be in the list: the position found here is used as the view's position,
        // the click position and the item id.
        int position = titles(list).indexOf(title);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.settle();
    }

    private void awaitMessage(int message) throws InterruptedException {
        String text = host.app.getString(message);
        await("\"" + text + "\" never shown", () -> host.screenTexts().contains(text));
    }

    @Test
    public void buyListsTheStoreProductsAndAnUnpaidPurchaseFails() throws Exception {
        ListView list = buy();
        // The titles are compared as a set, so the order the store returns does not matter.
        assertEquals(Set.of("Security, 1 year", "Security, 2 years"), new HashSet<>(titles(list)));

        choose(list, "Security, 2 years");
        awaitMessage(R.string.app_dialog_purchase_failed);
    }

    /** A paid purchase without a key from the licence server is refused by the purchase server. */
    @Test
    public void paidPurchaseWithoutALicenceKeyIsNotVerified() throws Exception {
        // The product is marked paid on the stored service instance before Buy is tapped.
        store.markPaid("security_1_year");
        choose(buy(), "Security, 1 year");

        // the store's purchase screen: its answer goes back to the activity as the result
        ShadowActivity.IntentSenderRequest screen = shadowOf(main).getLastIntentSenderRequest();
        // The pending intent's saved intent is fed back as the result data, with the request code
        // the activity used and RESULT_OK.
        PendingIntent checkout = ((RoboIntentSender) screen.intentSender).getPendingIntent();
        main.onActivityResult(screen.requestCode, Activity.RESULT_OK, shadowOf(checkout).getSavedIntent());
        awaitMessage(R.string.app_dialog_purchase_not_verified);
    }
}
