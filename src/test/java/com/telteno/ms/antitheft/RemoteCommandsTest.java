/*
 * Feeds anti-theft commands to the app as a device would and checks the effects through
 * Robolectric shadows. The lock test makes the app an active device admin with a secure keyguard
 * and turns protection on. It then clears earlier service starts and delivers a signed LOCK as an
 * SMS broadcast built by receiveSms. It expects no RemoteATService start, no lock and no reply
 * SMS. The alarm test starts SoundAlarmService twice with a repetition extra and once without,
 * then checks the audio mode and speaker.
 */
package com.telteno.ms.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.telteno.antitheft.SoundAlarmService;
import com.telteno.common.Hmac;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.scan.AntiTheftManager;
import app.scan.Base64Codec;
import app.scan.DeviceAdminHelper;

/**
 * Signed anti-theft SMS commands "CMD#arg#signature" from the admin, on a device without a licence
 * (a new install), with device admin on and every command enabled (the default).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteCommandsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The key that command signatures are checked with comes only with a licence (info.xml): this
     * device has none, so a signed lock is not carried out and not answered.
     */
    @Test
    public void signedLockIsNotCarriedOutWithoutALicence() {
        DeviceAdminHelper admin = DeviceAdminHelper.getInstance();
        // With an active admin and a secure keyguard, the licence is the only thing missing for a
        // lock.
        shadowOf(admin.policyManager).setActiveAdmin(admin.adminComponent);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        AntiTheftManager.getInstance().enableProtection();
        // the services that the app's start started
        shadowOf(app).clearStartedServices();
        // The signature is the base64 HMAC of the command text, up to and including its last #,
        // under admin-key.
        receiveSms("LOCK#4711#" + Base64Codec.encodeToString(Hmac.compute("admin-key".getBytes(), "LOCK#4711#".getBytes())));

        assertNull(nextStartedService(RemoteATService.class));
        assertFalse(app.getSystemService(KeyguardManager.class).isDeviceLocked());
        // No reply SMS was sent.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    /** An alarm sounded twice and then stopped gives the device back its own audio mode and speaker. */
    @Test
    public void alarmSoundedTwiceRestoresTheAudioWhenStopped() {
        // Every media source reports a 60-second duration; without media info the shadow player
        // can't handle a data source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioManager audio = app.getSystemService(AudioManager.class);
        ServiceController<SoundAlarmService> alarm = Robolectric.buildService(SoundAlarmService.class).create();
        Intent sound = new Intent(app, SoundAlarmService.class).putExtra(SoundAlarmService.EXTRA_NUMBER_OF_ALARM_REPETITION, -1);
        alarm.withIntent(sound).startCommand(0, 1);
        alarm.withIntent(sound).startCommand(0, 2);
        // The third start carries no repetition extra and stops the alarm; start ids 1 to 3 follow
        // the order of the starts.
        alarm.withIntent(new Intent(app, SoundAlarmService.class)).startCommand(0, 3);

        // After two sounds and a stop, the mode is back to MODE_NORMAL and the speaker is off.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }

    /** Delivers body as an incoming SMS (a 3GPP SMS-DELIVER PDU in UCS-2). */
    private void receiveSms(String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] sender = {0x53, 0x04, 0x21, 0x43, 0x65, (byte) 0xF7}; // 3504123456 7
        // UTF-16BE gives two bytes per character, which matches the UCS-2 data coding for
        // characters in the Basic Multilingual Plane.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(11);
        pdu.write(0x91);
        pdu.write(sender, 0, sender.length);
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.write(new byte[] {0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // The user-data length is one byte holding the byte count; write keeps only the low eight
        // bits, so bodies of up to 127 characters fit.
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // One PDU makes a single-part message, and format 3gpp tells the receiver how to parse it.
        intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        // Idling the main looper runs the broadcast's receivers before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service start of the given class; the app starts others of its own. */
    private Intent nextStartedService(Class<?> service) {
        // Drains started services in order, and other services are consumed on the way, so a later
        // call only sees starts after the one returned.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(service.getName())) {
                return started;
            }
        }
        return null;
    }
}
