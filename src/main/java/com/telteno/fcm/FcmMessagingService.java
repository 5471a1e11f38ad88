/*
 * Routes the two FCM callbacks onward: message data to whatever push handler ProtectionManager's
 * helper holds at that moment, and a refreshed token to PushUtils as a non-forced registration.
 */
package com.telteno.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telteno.ms.engine.MspPushReceivedHandler;

import app.scan.ProtectionManager;
import app.scan.PushUtils;

/**
 * Where FCM delivers: the data of a message goes to the push handler that ProtectionManager
 * registers when the protection starts (dropped before that), and a new token goes to the push
 * registration.
 */
public class FcmMessagingService extends FirebaseMessagingService {

  @Override
  public void onMessageReceived(RemoteMessage message) {
    final MspPushReceivedHandler handler = ProtectionManager.getInstance().getHelper().pushHandler;
    // A null handler means the message is dropped, not queued.
    if (handler != null) {
      handler.onMessageReceived(this, message.getData());
    }
  }

  @Override
  public void onNewToken(String token) {
    PushUtils.registerFcmToken(false, token);
  }
}
