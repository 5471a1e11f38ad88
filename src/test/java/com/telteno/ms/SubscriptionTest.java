/*
 * Tests the licence state in two ways. One test stores an info.xml whose licence ended three days
 * ago, then runs the clock-sync work queued by the start; it expects the state Expired and
 * notification -20. The other fires the update alarm armed by the start and runs UpdaterService
 * until it stops itself. It expects a Free install that the server's refusal leaves unchanged, and
 * the forgot-security-code screen meets the same refusal. Both tests share one AppHost, which is
 * closed after each test.
 */
package com.telteno.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telteno.core.GenericService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.ForgotSecurityCodeActivity;
import com.telteno.ms.ui.MainActivity;
import com.telteno.updater.UpdaterService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import app.scan.SubscriptionManager;

/**
 * Subscription state from the stored info.xml, and the update run, against the licence server
 * stand-in (which refuses every licence) and the NTP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest extends CloudStub {
    private final AppHost host = new AppHost();

    @After
    public void closeTheApp() {
        ScreensTestHelp.closeAll(host);
    }

    @Test
    public void expiredLicenceFoundAfterTheClockSyncNotifies() {
        StartApp.storeState(host, "eula-accepted");
        // a licence that ended three days ago, as the update server's info.xml stored it
        Calendar expiry = Calendar.getInstance();
        // Three days back from now, so the date is in the past on whatever day the test runs.
        expiry.add(Calendar.DAY_OF_YEAR, -3);
        Hashtable<String, String> infoXml = new Hashtable<>();
        // The state is stored as the ordinal of ServiceState.Expired, so reordering that enum
        // changes what this test stores.
        infoXml.put("avupdate_product_license_information_servicestate", Integer.toString(ServiceState.Expired.ordinal()));
        // Locale.US keeps the day.month.year digits independent of the machine's locale.
        infoXml.put("avupdate_product_subscriptionexpires", new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(expiry.getTime()));
        // storeInfoXml must report success before the launch reads the stored values.
        assertTrue(FsmsUpdateInformation.getInstance(host.app).storeInfoXml(infoXml));
        host.launchFromLauncher();
        host.tap("Allow");
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No expiry notification yet: the expired state only shows after the clock sync.
        assertNull(shadowOf(notifications).getNotification(-20));

        // the system runs the clock sync that the app's start queued
        assertNotNull(host.app.getSystemService(JobScheduler.class).getPendingJob(1007));
        // The get_ntp_time intent runs the clock-sync work directly on this thread.
        Robolectric.buildService(GenericService.class).create().get().onHandleWork(new Intent("get_ntp_time"));
        host.settle();

        assertEquals(ServiceState.Expired, SubscriptionManager.getInstance().getServiceState());
        assertNotNull(shadowOf(notifications).getNotification(-20));
    }

    @Test
    public void firstDailyUpdateKeepsTheFreeInstall() throws Exception {
        StartApp.storeState(host, "eula-accepted");
        host.launchFromLauncher();
        host.tap("Allow");
        // the update alarm that the start armed, fired as the OS would
        Intent alarm = null;
        // Looks for the alarm whose saved intent targets UpdaterService; if several match the last
        // is kept, and if none match, alarm stays null.
        for (ShadowAlarmManager.ScheduledAlarm set : shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (new ComponentName(host.app, UpdaterService.class).equals(shadowOf(set.operation).getSavedIntent().getComponent())) {
                alarm = shadowOf(set.operation).getSavedIntent();
            }
        }
        // Flags 0 and start id 1, as for a first start by the OS.
        ServiceController<UpdaterService> service = Robolectric.buildService(UpdaterService.class, alarm).create()
                .startCommand(0, 1);
        // Polls for up to 30 seconds, idling the main looper every 50 ms so posted callbacks run;
        // the loop ends early once isStarted turns false.
        for (long end = System.currentTimeMillis() + 30000; UpdaterService.isStarted() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The service must have stopped itself rather than been left running when the wait ran
        // out.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // the server has no licence for a run without a key (-21): the install stays as it was
        assertEquals("", FsmsUpdateInformation.getInstance(host.app).getSettingValue13());
        assertEquals(ServiceState.Free, SubscriptionManager.getInstance().getServiceState());
        assertTrue(ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED));
        ScreensTestHelp.closeAll(host);
        // Closing and relaunching shows the refusal left the stored EULA acceptance in place, so
        // the start still reaches MainActivity.
        assertTrue(host.trail.toString(), host.launchFromLauncher() instanceof MainActivity);

        // "Forgot security code" with an e-mail address meets the same answer
        ApplicationSettings.isBatchEditing().putString(ApplicationSettings.Key.EMAIL_ADDRESS, "owner@example.com");
        host.launch(new Intent(host.app, ForgotSecurityCodeActivity.class));
        ActivationTest.awaitText(host, host.app.getString(R.string.error_subscription_update_failed));
    }
}
