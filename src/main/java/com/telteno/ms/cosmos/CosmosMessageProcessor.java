/*
 * Filters push message bundles down to the two Cosmos message types and acts on them. A settings
 * refresh queues a non-forced settings retrieval and records a tracking event; a node deletion is
 * accepted with no action.
 */
package com.telteno.ms.cosmos;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.telteno.ms.tracking.TrackingHelper;

import app.scan.GuardedReceiver;

public class CosmosMessageProcessor extends GuardedReceiver {

  @Override
  public final boolean isValidBundle(@NonNull Bundle bundle) {
    // A bundle is accepted only when its type ID equals one of the two known strings.
    return bundle.containsKey("pns_message_type_id")
        && (bundle.get("pns_message_type_id").equals("cosmos.settings.refresh")
            || bundle.get("pns_message_type_id").equals("cosmos.node.deleted"));
  }

  @Override
  public final boolean shouldAbort(@NonNull Bundle bundle) {
    if (bundle.containsKey("pns_message_type_id")
        && bundle.get("pns_message_type_id").equals("cosmos.settings.refresh")) {
      CosmosManager.getInstance();
      CosmosManager.scheduleSettingsRetrieval(false);
      TrackingHelper.getInstance()
          .trackEvent(51);
      return true;
    } else if (bundle.containsKey("pns_message_type_id")
        && bundle.get("pns_message_type_id").equals("cosmos.node.deleted")) {

      // Node deletion is accepted without further action
      return true;
    }
    // Any other message type returns false.
    return false;
  }
}
