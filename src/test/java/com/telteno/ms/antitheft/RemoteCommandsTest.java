package com.telteno.ms.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.telteno.antitheft.SoundAlarmService;
import com.telteno.common.Hmac;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import app.scan.AntiTheftManager;
import app.scan.AntiTheftSettings;
import app.scan.Base642;
import app.scan.DeviceAdminHelper;

/**
 * Signed anti-theft SMS commands "CMD#arg#signature" from the admin, on a licensed device whose
 * licence info carries the command key and the reply number, with device admin on and every
 * command enabled (the default).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteCommandsTest {
    private static final String COMMAND_KEY = "c2VjcmV0LWNvbW1hbmQta2V5";
    private static final String REPLY_NUMBER = "+358401234567";

    private Application app;

    @Before
    public void licensedWithCommandKey() {
        app = RuntimeEnvironment.getApplication();
        Hashtable<String, String> info = new Hashtable<>();
        info.put("avupdate_product_license_information_servicestate", String.valueOf(ServiceState.Valid.ordinal()));
        info.put("avupdate_product_subscriptionexpires", "01.01.2099");
        info.put("avupdate_product_license_information_smsact", COMMAND_KEY);
        info.put("avupdate_product_license_information_actnbr", REPLY_NUMBER);
        assertTrue(FsmsUpdateInformation.getInstance(app).storeInfoXml(info));
        DeviceAdminHelper admin = DeviceAdminHelper.getInstance();
        shadowOf(admin.policyManager).setActiveAdmin(admin.adminComponent);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AntiTheftManager.getInstance().enableProtection();
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // the services that the app's start started
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void signedLockLocksTheDeviceAndAnswers() {
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        receiveSms(signed("LOCK#4711#"));
        runStartedService();

        assertTrue(app.getSystemService(KeyguardManager.class).isDeviceLocked());
        assertTrue(lastSmsTo(REPLY_NUMBER).startsWith("Lock command received"));
    }

    @Test
    public void signedLocateAnswersWithTheLocation() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(60.1699);
        location.setLongitude(24.9384);
        location.setTime(System.currentTimeMillis());
        receiveSms(signed("LOCA#4711#"));
        RemoteATService service = runStartedService();
        shadowOf(service.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(lastSmsTo(REPLY_NUMBER).contains("60.169900,24.938400"));
    }

    @Test
    public void signedAlarmStartsTheAlarmService() {
        receiveSms(signed("ALRM#4711#"));

        Intent started = nextStartedService(SoundAlarmService.class);
        assertEquals(-1, started.getIntExtra(SoundAlarmService.EXTRA_NUMBER_OF_ALARM_REPETITION, 0));
    }

    @Test
    public void signedWipeWipesTheDeviceAndAnswers() throws InterruptedException {
        ShadowDevicePolicyManager policyManager = shadowOf(DeviceAdminHelper.getInstance().policyManager);
        receiveSms(signed("WIPE#4711#"));
        // WipeCommand runs on its own thread and waits for the scan service's connection.
        for (int i = 0; i < 200 && policyManager.getWipeCalledTimes() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertEquals(1, policyManager.getWipeCalledTimes());
        assertTrue(lastSmsTo(REPLY_NUMBER).startsWith("Wipe command received"));
    }

    @Test
    public void wronglySignedCommandDoesNothing() {
        receiveSms("LOCK#4711#" + Base642.encodeToString(Hmac.compute("other-key".getBytes(), "LOCK#4711#".getBytes())));

        assertNull(nextStartedService(RemoteATService.class));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void signedButDisabledLockDoesNothing() {
        AntiTheftSettings settings = AntiTheftManager.getInstance().getSettings();
        EnumSet<AntiTheftSettings.Command> lockAndWipe = EnumSet.of(AntiTheftSettings.Command.COMMAND_LOCK, AntiTheftSettings.Command.COMMAND_WIPE);
        settings.setCommandsEnabled(lockAndWipe, false);
        try {
            shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
            receiveSms(signed("LOCK#4711#"));
            runStartedService();

            assertFalse(app.getSystemService(KeyguardManager.class).isDeviceLocked());
            assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        } finally {
            settings.setCommandsEnabled(lockAndWipe, true);
        }
    }

    /** The command followed by its signature under the command key. */
    private static String signed(String command) {
        return command + Base642.encodeToString(Hmac.compute(Base642.decodeToBytes(COMMAND_KEY), command.getBytes()));
    }

    /** Delivers body as an incoming SMS (a 3GPP SMS-DELIVER PDU in UCS-2). */
    private void receiveSms(String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] sender = {0x53, 0x04, 0x21, 0x43, 0x65, (byte) 0xF7}; // 3504123456 7
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(11);
        pdu.write(0x91);
        pdu.write(sender, 0, sender.length);
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.write(new byte[] {0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the RemoteATService command that the app started, as the system would. */
    private RemoteATService runStartedService() {
        Intent started = nextStartedService(RemoteATService.class);
        RemoteATService service = Robolectric.buildService(RemoteATService.class, started).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** The next service start of the given class; the app starts others of its own. */
    private Intent nextStartedService(Class<?> service) {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(service.getName())) {
                return started;
            }
        }
        return null;
    }

    private static String lastSmsTo(String number) {
        assertEquals(number, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
    }
}
