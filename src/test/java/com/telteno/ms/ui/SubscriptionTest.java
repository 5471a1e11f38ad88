package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telteno.core.GenericService;
import com.telteno.ms.CloudStub;
import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;
import com.telteno.updater.UpdaterService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import app.scan.FeatureFlag;
import app.scan.ProtectionManager;
import app.scan.ServerTimeClock;
import app.scan.SubscriptionManager;
import app.scan.UpdateScheduler;

/**
 * Subscription state from the stored info.xml, and the update run, against the licence server
 * stand-in (which refuses every licence) and the NTP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest extends CloudStub {

    /** The info.xml values that the update server hands out with a licence. */
    private static void storeInfoXml(Context context, ServiceState state, int expiresInDays) {
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.DAY_OF_YEAR, expiresInDays);
        Hashtable<String, String> infoXml = new Hashtable<>();
        infoXml.put("avupdate_product_license_information_servicestate", Integer.toString(state.ordinal()));
        infoXml.put("avupdate_product_license_information_key", "LICENCE-KEY-1");
        infoXml.put("avupdate_product_subscriptionexpires", new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(expiry.getTime()));
        assertTrue(FsmsUpdateInformation.getInstance(context).storeInfoXml(infoXml));
    }

    @Test
    public void expiredInfoXmlTurnsFeaturesOffAndNotifies() {
        Context app = RuntimeEnvironment.getApplication();
        SubscriptionManager subscription = SubscriptionManager.getInstance();
        subscription.addListener(ProtectionManager.getInstance());
        storeInfoXml(app, ServiceState.Valid, 30);
        subscription.handler.sendEmptyMessage(101);
        shadowOf(Looper.getMainLooper()).idle();

        // the next info.xml has the subscription ended three days ago; expiry counts only with a
        // synced clock, which the app asks the NTP server for
        storeInfoXml(app, ServiceState.Valid, -3);
        GenericService ntp = Robolectric.buildService(GenericService.class).create().get();
        ntp.onHandleWork(new Intent("get_ntp_time"));
        assertTrue(ServerTimeClock.isTimeSynced(app));
        subscription.handler.sendEmptyMessage(101);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ServiceState.Expired, subscription.getServiceState());
        assertFalse(FeatureFlag.ANTI_VIRUS.isActive(app));
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(-20));
    }

    @Test
    public void validInfoXmlShowsDaysRemaining() {
        Context app = RuntimeEnvironment.getApplication();
        storeInfoXml(app, ServiceState.Valid, 30);

        assertEquals(30, SubscriptionManager.getInstance().getSubscriptionInfo().daysRemaining());
        String status = new SubscriptionStatusInfoProvider(app,
                SubscriptionStatusInfoProvider.SubscriptionStatusClient.UPGRADE_VIEW).statusText;
        assertEquals(app.getString(R.string.subscription_status_upgrade_view, 30L), status);
    }

    @Test
    public void updateAlarmRunsUpdaterServiceToTheRefusal() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        storeInfoXml(app, ServiceState.Valid, 30);
        UpdateScheduler.getInstance().scheduleUpdate(60000L);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Intent alarm = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();

        ServiceController<UpdaterService> service = Robolectric.buildService(UpdaterService.class, alarm).create()
                .startCommand(0, 1);
        for (long end = System.currentTimeMillis() + 30000; UpdaterService.isStarted() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // the server does not know the licence key (401, -20, subscription removed): the run
        // resets protection, which drops the stored licence, and arms the default schedule, a day
        // ahead instead of the minute set above
        assertFalse(UpdaterService.isStarted());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("", FsmsUpdateInformation.getInstance(app).getSettingValue13());
        long scheduled = ApplicationSettings.isBatchEditing().getDate(ApplicationSettings.Key.SCHEDULED_UPDATE_TIME).getTime();
        assertTrue(scheduled - System.currentTimeMillis() > 20 * 3600 * 1000L);
    }
}
