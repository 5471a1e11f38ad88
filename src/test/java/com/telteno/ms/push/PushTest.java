/*
 * Two checks of push handling against CloudStub. The first runs PushService's register work with
 * an FCM token. It then compares the pns_id that the stub's registrar holds for that token with
 * the push client id stored in settings. The second feeds a marketing message to the messaging
 * service declared in the manifest. The main looper then delivers it through the ordered broadcast
 * to a registered PushMessageProcessor, and the test reads the notification that results.
 */
package com.telteno.ms.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.JsonParser;
import com.telteno.ms.CloudStub;
import com.telteno.ms.settings.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.scan.ProtectionManager;
import app.scan.TaskType;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends CloudStub {
    private static final String REGISTRAR = "https://registrar.push.example/api/pns/client/register/v1/666";

    /**
     * PushService registers the FCM token with the push registrar; the pns_id of the reply is
     * kept as the push client id.
     */
    @Test
    public void registrationStoresThePnsIdOfTheRegistrar() throws Exception {
        // The work is run directly with the register action, and client_id carries the FCM token
        // that goes to the registrar.
        Robolectric.buildService(PushService.class).create().get()
                .onHandleWork(new Intent("register").putExtra("client_id", "fcm-token-1"));

        // The stub's record for this token gives the pns_id it replied with.
        String registered = CloudStub.request("GET", REGISTRAR + "/subscription?device_token=fcm-token-1", null);
        assertEquals(JsonParser.parseString(registered).getAsJsonObject().get("pns_id").getAsString(),
                ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.PUSH_CLIENT_ID));
    }

    /**
     * A marketing push that FCM hands to the service the app declares for MESSAGING_EVENT reaches
     * the app's push handler and PushMessageProcessor through the ordered broadcast, and is shown
     * as notification -48 with the message's title and body.
     */
    @Test
    public void marketingPushShowsItsNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        releaseReceiver(TaskType.PUSH_BACKROUND);
        // A new PushMessageProcessor is registered for this task type after the release, so the
        // message reaches this test's processor.
        ProtectionManager.getInstance().registerReceiver(app, new PushMessageProcessor(), TaskType.PUSH_BACKROUND);
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("pns_message_type_id", "db_marketing");
        push.putExtra("pns_message_title", "Spring offer");
        push.putExtra("pns_message_body", "Two years for the price of one");
        push.putExtra("pns_message_button_title", "Open");
        push.putExtra("pns_message_button_url", "https://www.example.com/offer");

        // as FCM's ServiceStarter does: the app's service for the action, handed the message
        String service = app.getPackageManager().resolveService(new Intent("com.google.firebase.MESSAGING_EVENT")
                .setPackage(app.getPackageName()), 0).serviceInfo.name;
        Robolectric.buildService(Class.forName(service).asSubclass(FirebaseMessagingService.class)).create().get().handleIntent(push);
        // The broadcast and the notification are posted to the main looper, so idling it runs them
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();

        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(-48);
        // The title and text must come straight from the pns_message_title and pns_message_body
        // extras.
        assertEquals("Spring offer", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Two years for the price of one", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
