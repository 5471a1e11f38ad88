/*
 * Handles the registrar's answer to a device-token registration. On success it signals a push
 * state change, saves the returned id as the push client id so later check_register calls can skip
 * registering, and attaches a PushMessageProcessor for background pushes. On failure it records
 * only a tracking event carrying the error message.
 */
package com.telteno.ms.push;

import android.content.Context;

import app.scan.ProtectionManager;
import app.scan.PushState;
import app.scan.Callback2;
import app.scan.TaskType;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;

class RegistrationCallback implements Callback2<String> {

  @Override
  public final void onSuccess(final String data) {
    (new Object[1])[0] = data;

    PushState.notifyChanged();
    ApplicationSettings.isBatchEditing().putString(ApplicationSettings.Key.PUSH_CLIENT_ID, data);

    final Context appContext = MobileSecurityApplication.getInstance();
    final PushMessageProcessor pushProcessor = new PushMessageProcessor();

    ProtectionManager.getInstance().registerReceiver(
        appContext,
        pushProcessor,
        TaskType.PUSH_BACKROUND
    );
    // Success and failure use the same event id 66; an empty string marks success.
    TrackingHelper.getInstance().trackEvent(66,
        "");
  }

  @Override
  public final void onFailure(final Throwable th) {
    (new Object[1])[0] = th.getMessage();

    TrackingHelper.getInstance().trackEvent(66,
        th.getMessage());
  }
}
