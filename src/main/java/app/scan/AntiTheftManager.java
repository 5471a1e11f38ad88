/*
 * Holds the anti-theft state in one eager singleton. enableProtection adds the SMS admin
 * validator, enables the alarm service component and, with finder on, starts location-settings
 * monitoring. disableProtection removes these again in reverse order. The password-state tracker
 * and the data and SIM helpers are created on first request and then reused. Password-state
 * changes can open a notification activity, and isCommandAllowed decides which remote commands the
 * device can carry out now. Most methods synchronize on the instance.
 */
package app.scan;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.telteno.antitheft.SoundAlarmService;
import com.telteno.antitheft.receiver.OnSdCardMountedReceiver;
import com.telteno.common.PackageUtility;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.ui.SettingChangedNotificationActivity;

public final class AntiTheftManager implements PasswordStateTracker.Listener {
  /**
   * Built when the class loads, which also captures the application context and its content
   * resolver in the fields below.
   */
  private static AntiTheftManager INSTANCE = new AntiTheftManager();
  private PasswordStateTracker deviceAdminHelper = null;
  private DataHelperImpl dataHelper = null;
  private CredentialSink simHelper = null;
  /**
   * Set only when enableProtection registered location monitoring, so disableProtection
   * unregisters only in that case.
   */
  private boolean alarmActive = false;
  public final Context context = MobileSecurityApplication.getInstance();
  /**
   * ScreenLockManager reads and writes the inactivity_time system setting through this resolver.
   */
  final ContentResolver resolver = this.context.getContentResolver();

  private AntiTheftManager() {
  }

  public final synchronized boolean enableProtection() {
    ProtectionManager.getInstance().getHelper().addValidator(AdminSmsHandler.getInstance());
    Context context = this.context;
    ComponentName componentName = new ComponentName(this.context, SoundAlarmService.class);
    PackageManager packageManager = context.getPackageManager();
    // 1 and 2 are PackageManager's COMPONENT_ENABLED_STATE_ENABLED and DISABLED, and the flag 1 is
    // DONT_KILL_APP. The current state is checked first so that unchanged components are not
    // rewritten.
    if (packageManager.getComponentEnabledSetting(componentName) != 1) {
      packageManager.setComponentEnabledSetting(componentName, 1, 1);
    }
    FeatureFlag finder = FeatureFlag.FINDER;
    boolean isFinderFeatureEnabled = this.context.getResources().getBoolean(finder.labelResId)
        || this.context.getResources().getBoolean(finder.summaryResId);
    if (isFinderFeatureEnabled) {
      INSTANCE.getDeviceAdminHelper().updateState(false);
      LocationSettingsMonitor.getInstance(this.context).register();
      this.alarmActive = true;
    }
    // The result is true on every path.
    return true;
  }

  public final synchronized void disableProtection() {
    if (this.alarmActive) {
      LocationSettingsMonitor.getInstance(this.context).unregister();
      this.alarmActive = false;
    }
    // Unregistered on every call, whether or not lockDevice had registered it.
    UserPresentReceiver.unregister(this.context);
    Context context = this.context;
    ComponentName componentName = new ComponentName(this.context, SoundAlarmService.class);
    PackageManager packageManager = context.getPackageManager();
    if (packageManager.getComponentEnabledSetting(componentName) != 2) {
      packageManager.setComponentEnabledSetting(componentName, 2, 1);
    }
    ProtectionManager.getInstance().getHelper().removeValidator(AdminSmsHandler.getInstance());
  }

  public final synchronized AntiTheftSettings getSettings() {
    // Settings are loaded from file on each call, not cached here.
    return AntiTheftSettings.loadFromFile();
  }

  public final synchronized PasswordStateTracker getDeviceAdminHelper() {
    if (this.deviceAdminHelper == null) {
      this.deviceAdminHelper = new PasswordStateTracker();
    }
    return this.deviceAdminHelper;
  }

  public final synchronized PushRegistry getDataHelper() {
    if (this.dataHelper == null) {
      this.dataHelper = new DataHelperImpl(this.context);
    }
    return this.dataHelper;
  }

  public final synchronized CredentialSink getSimHelper() {
    if (this.simHelper == null) {
      this.simHelper = new SimHelperImpl(this.context);
    }
    return this.simHelper;
  }

  public static AntiTheftManager getInstance() {
    return INSTANCE;
  }

  /**
   * Does nothing for restricted installs. Enabling subscribes to password-state changes and, when
   * no previous IMSI is stored, records the current subscriber ID. Both directions then toggle the
   * SD-card receiver component and location monitoring.
   */
  public final void setSdCardReceiverEnabled(boolean enabled) {
    if (PackageUtility.isRestrictedInstall()) {
      return;
    }
    if (enabled) {
      getDeviceAdminHelper().addListener(this);
      AntiTheftSettings loadFromFile = AntiTheftSettings.loadFromFile();
      if (loadFromFile.getPreviousImsi() == null) {
        String subscriberId = DeviceIdentifier.getSubscriberId(MobileSecurityApplication.getInstance());
        AntiTheftSettings loadFromFile2 = AntiTheftSettings.loadFromFile();
        loadFromFile2.setPreviousImsi(subscriberId);
      }
    } else {
      getDeviceAdminHelper().removeListener(this);
    }
    Context context = this.context;
    ComponentName componentName = new ComponentName(context, OnSdCardMountedReceiver.class);
    PackageManager packageManager = context.getPackageManager();
    // 1 enables and 2 disables the receiver component.
    int state = enabled ? 1 : 2;
    if (packageManager.getComponentEnabledSetting(componentName) != state) {
      packageManager.setComponentEnabledSetting(componentName, state, 1);
    }
    if (enabled) {
      LocationSettingsMonitor.getInstance(this.context).register();
    } else {
      LocationSettingsMonitor.getInstance(this.context).unregister();
    }
  }

  @Override
  public final void onPasswordStateChanged(boolean enabled) {
    // Only a change to the disabled state is handled. With finder on, the prompt appears only when
    // the lock command is enabled, and it uses feature type 2. Otherwise it always appears with
    // feature type 0.
    if (enabled) {
      return;
    }
    int featureType = 0;
    FeatureFlag finder = FeatureFlag.FINDER;
    if (this.context.getResources().getBoolean(finder.labelResId)
        || this.context.getResources().getBoolean(finder.summaryResId)) {
      if (!getSettings().endBatchEdit().contains(AntiTheftSettings.Command.COMMAND_LOCK)) {
        return;
      }
      featureType = 2;
    }
    Intent intent = new Intent(this.context, SettingChangedNotificationActivity.class);
    // Required because the activity is started from the application context rather than from an
    // Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("extra_setting_notification_type", 50001);
    intent.putExtra("extra_setting_notification_feature_type", featureType);
    this.context.startActivity(intent);
  }

  /**
   * Lock and wipe need device admin, locate depends on LocationCheck, and alarm is always
   * allowed. Any other command is refused.
   */
  public final boolean isCommandAllowed(AntiTheftSettings.Command command) {
    boolean allowed;
    switch (command) {
      case COMMAND_LOCK:
      case COMMAND_WIPE:
        ActivationState.getInstance();
        allowed = DeviceAdminHelper.getInstance().isAdminEnabled();
        break;
      case COMMAND_LOCATE:
        // A new LocationCheck is made on each call, so the answer reflects the current location
        // state.
        allowed = new LocationCheck(this.context).isLocationAvailable();
        break;
      case COMMAND_ALARM:
        allowed = true;
        break;
      default:
        Object[] logArgs = {command};
        allowed = false;
        break;
    }
    Object[] resultArgs = {command, Boolean.valueOf(allowed)};
    return allowed;
  }
}
