package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.telteno.core.OnBootReceiver;
import com.telteno.ms.CloudStub;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.promotionmessage.PromotionService;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import app.scan.Events;
import app.scan.EulaVersionManager;
import app.scan.SecureStorage;

/**
 * The updated-EULA notice after a boot, and a promotion message from the update server (stand-ins
 * in stubs/) shown at its time and opening its link.
 */
@RunWith(RobolectricTestRunner.class)
public class EulaAndPromotionTest extends CloudStub {

    @Test
    public void newerEulaIsNotifiedOnBootAndAcceptedOnItsScreen() {
        Context app = RuntimeEnvironment.getApplication();
        SecureStorage<ApplicationSettings.Key> settings = ApplicationSettings.isBatchEditing();
        settings.putString(ApplicationSettings.Key.ACCEPTED_EULA_VERSION, "version accepted before");
        String latest = EulaVersionManager.fetchLatestEulaVersion(app);
        assertNotNull(latest);

        new OnBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification eula = shadowOf(notifications).getNotification(-51);
        assertNotNull(eula);

        Intent open = shadowOf(eula.contentIntent).getSavedIntent();
        ActivityController<EulaUpdatedActivity> screen = Robolectric.buildActivity(EulaUpdatedActivity.class, open).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(latest, settings.getString(ApplicationSettings.Key.ACCEPTED_EULA_VERSION));
        assertNull(shadowOf(notifications).getNotification(-51));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void promotionIsShownAtItsTimeAndOpensItsLink() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Hashtable<String, String> infoXml = new Hashtable<>();
        infoXml.put("avupdate_product_license_information_key", "LICENCE-KEY-1");
        infoXml.put("avupdate_services_promotionmessaging_version", "1");
        assertTrue(FsmsUpdateInformation.getInstance(app).storeInfoXml(infoXml));

        // the update manager asks the server for the promotion messages, which schedules them
        Events events = Events.getInstance();
        events.attach(null);
        events.handler.sendEmptyMessage(505);
        for (long end = System.currentTimeMillis() + 30000; events.state != 69 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        Intent schedule;
        do {
            schedule = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull(schedule);
        } while (!new ComponentName(app, PromotionService.class).equals(schedule.getComponent()));
        Robolectric.buildService(PromotionService.class, schedule).create().startCommand(0, 1);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Intent alarm = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        Robolectric.buildService(PromotionService.class, alarm).create().startCommand(0, 2);
        Notification promotion = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(-18);
        assertEquals("Protect your family too: try Family Rules", shadowOf(promotion).getContentText());

        Intent tap = shadowOf(promotion.contentIntent).getSavedIntent();
        Robolectric.buildService(PromotionService.class, tap).create().startCommand(0, 3);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://www.site.example/offers/family"), opened.getData());
        assertTrue(ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.PROMOTION_MESSAGE_URL_LAUNCHED));
    }
}
