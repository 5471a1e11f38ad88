/*
 * Runs token registration as JobIntentService work. An empty token is tracked as failed event 65
 * and dropped. Otherwise the token and current version code are stored, and PushService is queued
 * an unconditional register or a check_register. The stored version is read before it is
 * overwritten, which is how an update is detected.
 */
package com.telteno.fcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.telteno.ms.push.PushService;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;

/**
 * Takes a new FCM token from PushUtils, keeps it as FCM_CLIENT_ID and hands it to PushService:
 * "register_forced", or a first token after an app update, always registers with the push
 * registrar; "register" registers only when PushService finds the token or client id changed.
 */
public class FcmRegistrationIntentService extends JobIntentService {

  /**
   * One id for all work of this class; it must not collide with other job ids in the app.
   */
  private static final int JOB_ID = 1001;

  public static void enqueueWork(Context context, Intent work) {
    enqueueWork(context, FcmRegistrationIntentService.class, JOB_ID, work);
  }

  @Override
  public final void onHandleWork(Intent intent) {
    final String token = intent.getStringExtra("key_fcm_token");
    if (TextUtils.isEmpty(token)) {
      TrackingHelper.getInstance().trackEvent(65, false, "no token");
      return;
    }
    final ApplicationSettings settings = ApplicationSettings.isBatchEditing();
    final String appVersion = getAppVersion();
    // For example, stored version 41 and current 42 forces registration; equal versions force it
    // only under register_forced.
    final boolean forced = "register_forced".equals(intent.getAction())
        || !appVersion.equals(settings.getString(ApplicationSettings.Key.FCM_REGISTRATION_APP_VERSION));
    settings.putString(ApplicationSettings.Key.FCM_CLIENT_ID, token);
    settings.putString(ApplicationSettings.Key.FCM_REGISTRATION_APP_VERSION, appVersion);

    final Intent request = new Intent(this, PushService.class);
    request.setAction(forced ? "register" : "check_register");
    request.putExtra("client_id", token);
    PushService.enqueueRequest(this, request);
    TrackingHelper.getInstance().trackEvent(65, true, "");
  }

  private String getAppVersion() {
    try {
      return String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }
}
