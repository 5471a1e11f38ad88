/*
 * Handles the registrar's answer to an unsubscribe request. On success it signals a push state
 * change, clears the saved push client id so the next check_register registers again, and detaches
 * the background push receiver. A failure changes no state.
 */
package com.telteno.ms.push;

import android.content.Context;

import app.scan.ProtectionManager;
import app.scan.PushState;
import app.scan.Callback2;
import app.scan.TaskType;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

class UnregistrationCallback implements Callback2<String> {

  @Override
  public final void onFailure(final Throwable th) {
    (new Object[1])[0] = th.getMessage();
  }

  @Override
  public final void onSuccess(final String response) {
    PushState.notifyChanged();
    ApplicationSettings.isBatchEditing().putString(ApplicationSettings.Key.PUSH_CLIENT_ID, (String) null);

    final Context appContext = MobileSecurityApplication.getInstance();
    ProtectionManager
        .getInstance()
        .unregisterReceiver(appContext, TaskType.PUSH_BACKROUND);
  }
}
