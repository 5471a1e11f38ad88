/*
 * Copies a push message's string map, every key and value, into a bundle extra on an ordered
 * broadcast.
 */
package com.telteno.ms.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

/**
 * Hands the data of a received push message to the app's GuardedReceivers: the data becomes the
 * bundle of an ordered broadcast, which the receivers registered through ProtectionManager get in
 * TaskType order until one of them aborts it.
 */
public final class MspPushReceivedHandler {

  public void onMessageReceived(Context context, Map<String, String> data) {
    final Bundle bundle = new Bundle();
    for (Map.Entry<String, String> entry : data.entrySet()) {
      bundle.putString(entry.getKey(), entry.getValue());
    }
    final Intent intent = new Intent("98dfjkhf a97");
    // setPackage limits delivery to this app's own receivers.
    intent.setPackage(context.getPackageName());
    intent.putExtra("alhkd726  eq", bundle);
    // With a null permission, receivers need no permission to get the broadcast; the package limit
    // alone restricts it.
    context.sendOrderedBroadcast(intent, null);
  }
}
