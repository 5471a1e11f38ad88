package app.scan;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.telteno.fcm.FcmRegistrationIntentService;
import com.telteno.ms.dc.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.google.firebase.FirebaseApp;

import app.scan.aka;
import app.scan.bzv;

public final class PushUtils {
  private static boolean antiTheftEnabled;

  public static String getUpdateVersion(Context context) {
    FsmsUpdateInformation updateInfo = FsmsUpdateInformation.getInstance(context);
    return updateInfo.getUpdateVersion();
  }

  /**
   * True only when the check returns 0.
   */
  public static boolean isPlayServicesAvailable(Context context) {
    return aka.ɩ.ı(context) == 0;
  }

  // Flags: 4 = Play services available, 2 = update version present,
  // 1 = FCM client id stored, 8 = push client id stored
  public static int getPushStatusFlags() {
    Context context = MobileSecurityApplication.getAppContext();
    int flags = aka.ɩ.ı(context) == 0 ? 4 : 0;
    FsmsUpdateInformation updateInfo =
        FsmsUpdateInformation.getInstance(ActivationState.getInstance().context);
    String updateVersion = updateInfo.getUpdateVersion();
    // The flags are distinct bits, so the sum equals a bitwise OR; all four present gives 4 + 2 +
    // 1 + 8 = 15.
    return flags
        + (updateVersion != null && updateVersion.length() != 0 ? 2 : 0)
        + (TextUtils.isEmpty(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.FCM_CLIENT_ID)) ? 0 : 1)
        + (!TextUtils.isEmpty(ApplicationSettings.getInstance().getString(ApplicationSettings.Key.PUSH_CLIENT_ID)) ? 8 : 0);
  }

  /**
   * The static flag is set only after registration succeeds, so a failed attempt is tried again on
   * the next call.
   */
  public static void enableAntiTheft(Context context) {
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

  /**
   * Unregisters only after an earlier successful enable, and then clears the flag so a later
   * enable registers again.
   */
  public static void disableAntiTheft(Context context) {
    if (antiTheftEnabled) {
      ProtectionManager protectionManager = ProtectionManager.getInstance();
      TaskType taskType = TaskType.ANTITHEFT_FINDER;
      protectionManager.unregisterReceiver(context, taskType);
      antiTheftEnabled = false;
    }
  }

  // Re-creates the default Firebase app with the project id from resources when it has none
  public static void initFirebase(Context context) {
    if (FirebaseApp.Ι().ι.get()) {
      throw new IllegalStateException("FirebaseApp was deleted");
    }
    FirebaseApp firebaseApp = FirebaseApp.Ι();
    if (firebaseApp.ι.get()) {
      throw new IllegalStateException("FirebaseApp was deleted");
    }
    if (firebaseApp.ǃ.ɹ == null) {
      FirebaseApp defaultApp = FirebaseApp.Ι();
      if (defaultApp.ι.get()) {
        throw new IllegalStateException("FirebaseApp was deleted");
      }
      bzv defOptions = defaultApp.ǃ;
      bzv.IF builder = new bzv.IF();
      builder.Ӏ = context.getString(R.string.project_id);
      String applicationId = defOptions.ɩ;
      // Both values are checked before the existing app is replaced, so a missing one throws and
      // leaves that app in place.
      if (TextUtils.isEmpty(applicationId)) {
        throw new IllegalArgumentException("ApplicationId must be set.");
      }
      builder.ǃ = applicationId;
      String apiKey = defOptions.ι;
      if (TextUtils.isEmpty(apiKey)) {
        throw new IllegalArgumentException("ApiKey must be set.");
      }
      builder.ı = apiKey;
      builder.ɩ = defOptions.ǃ;
      builder.Ι = defOptions.ı;
      builder.ι = defOptions.Ι;
      builder.і = defOptions.і;
      bzv options = new bzv(builder.ǃ, builder.ı, builder.ɩ, builder.Ι, builder.ι, builder.і, builder.Ӏ, (byte) 0);
      FirebaseApp.Ι().ǃ();
      FirebaseApp.Ι(context.getApplicationContext(), options);
    }
  }

  /**
   * forced picks the "register_forced" action; the token is queued for the intent service and
   * handled later, not in this call.
   */
  public static void registerFcmToken(boolean forced, String token) {
    String action = forced ? "register_forced" : "register";
    Context context = MobileSecurityApplication.getAppContext();
    Intent intent = new Intent(context, FcmRegistrationIntentService.class);
    intent.setAction(action);
    intent.putExtra("key_fcm_token", token);
    FcmRegistrationIntentService.enqueueWork(context, intent);
  }

}
