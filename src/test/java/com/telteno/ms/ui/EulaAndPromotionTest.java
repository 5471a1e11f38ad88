/*
 * Holds two Robolectric tests. The first stores an older accepted EULA version and runs
 * OnBootReceiver by hand. It then follows the notification's saved intent into EulaUpdatedActivity
 * and presses the dialog's positive button. It expects the latest version stored, the notice
 * withdrawn and the screen finishing. The second sends Events' handler a message, waits for its
 * state to reach 69, then checks that no started service targeted PromotionService.
 */
package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.telteno.core.OnBootReceiver;
import com.telteno.ms.CloudStub;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.promotionmessage.PromotionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.scan.Events;
import app.scan.EulaVersionManager;
import app.scan.SecureStorage;

/**
 * The updated-EULA notice after a boot (the EULA stand-in in stubs/), and the promotion messages,
 * which come only with a licence.
 */
@RunWith(RobolectricTestRunner.class)
public class EulaAndPromotionTest extends CloudStub {

    @Test
    public void newerEulaIsNotifiedOnBootAndAcceptedOnItsScreen() {
        Context app = RuntimeEnvironment.getApplication();
        SecureStorage<ApplicationSettings.Key> settings = ApplicationSettings.isBatchEditing();
        // Any text other than the latest version gives the boot check a newer EULA to announce.
        settings.putString(ApplicationSettings.Key.ACCEPTED_EULA_VERSION, "version accepted before");
        String latest = EulaVersionManager.fetchLatestEulaVersion(app);
        assertNotNull(latest);

        new OnBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice is fetched by the same id, -51, that the test later expects to be gone.
        Notification eula = shadowOf(notifications).getNotification(-51);
        assertNotNull(eula);

        // Starting the screen from the notification's saved intent opens it as a tap would, extras
        // included.
        Intent open = shadowOf(eula.contentIntent).getSavedIntent();
        ActivityController<EulaUpdatedActivity> screen = Robolectric.buildActivity(EulaUpdatedActivity.class, open).setup();
        // Idling the main looper runs the work posted during setup, so the dialog exists before
        // getLatestDialog. The second idle runs what the click posted before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(latest, settings.getString(ApplicationSettings.Key.ACCEPTED_EULA_VERSION));
        assertNull(shadowOf(notifications).getNotification(-51));
        assertTrue(screen.get().isFinishing());
    }

    /**
     * Promotion messages are named by the licence server's info.xml: on a new install the update
     * manager's promotion step fetches and schedules none.
     */
    @Test
    public void noPromotionWithoutALicence() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Events events = Events.getInstance();
        events.attach(null);
        // The loop polls every 50 ms for at most 30 s. The assertEquals after it turns a timeout
        // into a failure that shows the state reached.
        events.handler.sendEmptyMessage(505);
        for (long end = System.currentTimeMillis() + 30000; events.state != 69 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertEquals(69, events.state);
        // getNextStartedService removes and returns each recorded start, and returns null once
        // none are left, so every started service is checked. If none was started, the test
        // passes.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            assertFalse(new ComponentName(app, PromotionService.class).equals(started.getComponent()));
        }
    }
}
