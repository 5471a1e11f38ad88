/*
 * Static helpers for push messaging and the anti-theft receiver. They report the update version,
 * check Play services availability and combine several checks into bit flags. They also register
 * or unregister the anti-theft receiver behind a static flag, rebuild the default Firebase app
 * when it has no project id, and queue FCM token registration work. The static antiTheftEnabled
 * flag is the only state kept between calls; it stops a second registration and skips
 * unregistering when nothing is registered.
 */
package app.scan;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.telteno.fcm.FcmRegistrationIntentService;
import com.telteno.ms.dc.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

public final class PushUtils {
  private static boolean antiTheftEnabled;

  public static String getUpdateVersion(Context context) {
    FsmsUpdateInformation updateInfo = FsmsUpdateInformation.getInstance(context);
    return updateInfo.getSettingValue9();
  }

  public static boolean isPlayServicesAvailable(Context context) {
    // 0 is ConnectionResult.SUCCESS.
    return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0;
  }

  // Flags: 4 = Play services available, 2 = update version present,
  // 1 = FCM client id stored, 8 = push client id stored
  public static int getPushStatusFlags() {
    Context context = MobileSecurityApplication.getInstance();
    int flags = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0 ? 4 : 0;
    FsmsUpdateInformation updateInfo =
        FsmsUpdateInformation.getInstance(ActivationState.getInstance().context);
    String updateVersion = updateInfo.getSettingValue9();
    // Each flag is a separate bit, so adding them works like OR. For example, Play services
    // available, an update version present and only a push client id stored gives 4 + 2 + 8 = 14.
    return flags
        + (updateVersion != null && updateVersion.length() != 0 ? 2 : 0)
        + (TextUtils.isEmpty(ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.FCM_CLIENT_ID)) ? 0 : 1)
        + (!TextUtils.isEmpty(ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.PUSH_CLIENT_ID)) ? 8 : 0);
  }

  public static void enableAntiTheft(Context context) {
    // The flag is set only when registration succeeds, so a failed registration is tried again on
    // the next call.
    if (!antiTheftEnabled) {
      MessageToUserHandler receiver = new MessageToUserHandler();
      ProtectionManager protectionManager = ProtectionManager.getInstance();
      TaskType taskType = TaskType.ANTITHEFT_FINDER;
      boolean success = protectionManager.registerReceiver(context, receiver, taskType);
      if (success) {
        antiTheftEnabled = true;
      }
    }
  }

  public static void disableAntiTheft(Context context) {
    if (antiTheftEnabled) {
      ProtectionManager protectionManager = ProtectionManager.getInstance();
      TaskType taskType = TaskType.ANTITHEFT_FINDER;
      // The result is not checked; the flag is cleared either way.
      protectionManager.unregisterReceiver(context, taskType);
      antiTheftEnabled = false;
    }
  }

  // Re-creates the default Firebase app with the project id from resources when it has none
  public static void initFirebase(Context context) {
    // getOptions() throws IllegalStateException("FirebaseApp was deleted") for a deleted app.
    FirebaseApp firebaseApp = FirebaseApp.getInstance();
    // When a project id is already set, nothing changes.
    if (firebaseApp.getOptions().getProjectId() == null) {
      FirebaseApp defaultApp = FirebaseApp.getInstance();
      FirebaseOptions defOptions = defaultApp.getOptions();
      FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
      // Only the project id comes from resources. The other options are copied from the current
      // default app, and the application id and API key must be present.
      builder.setProjectId(context.getString(R.string.project_id));
      String applicationId = defOptions.getApplicationId();
      if (TextUtils.isEmpty(applicationId)) {
        throw new IllegalArgumentException("ApplicationId must be set.");
      }
      builder.setApplicationId(applicationId);
      String apiKey = defOptions.getApiKey();
      if (TextUtils.isEmpty(apiKey)) {
        throw new IllegalArgumentException("ApiKey must be set.");
      }
      builder.setApiKey(apiKey);
      builder.setDatabaseUrl(defOptions.getDatabaseUrl());
      builder.setGaTrackingId(defOptions.getGaTrackingId());
      builder.setGcmSenderId(defOptions.getGcmSenderId());
      builder.setStorageBucket(defOptions.getStorageBucket());
      FirebaseOptions options = builder.build();
      // The default app is deleted first, because initializing a second app under the default name
      // throws IllegalStateException.
      FirebaseApp.getInstance().delete();
      FirebaseApp.initializeApp(context.getApplicationContext(), options);
    }
  }

  public static void registerFcmToken(boolean forced, String token) {
    // Forced registration uses its own action, so the service can tell the two requests apart.
    String action = forced ? "register_forced" : "register";
    Context context = MobileSecurityApplication.getInstance();
    Intent intent = new Intent(context, FcmRegistrationIntentService.class);
    intent.setAction(action);
    intent.putExtra("key_fcm_token", token);
    FcmRegistrationIntentService.enqueueWork(context, intent);
  }

}
