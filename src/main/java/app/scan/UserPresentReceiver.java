/*
 * Listens for the user unlocking the device and then starts the remote anti-theft service with a
 * user-present action. register and unregister share one receiver instance and a flag so it is not
 * registered twice or unregistered while not registered. On each unlock it first checks the last
 * update date, and while no update is recorded and the boot receiver resolves to enabled it does
 * nothing.
 */
package app.scan;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.telteno.core.OnBootReceiver;
import com.telteno.ms.antitheft.RemoteATService;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.Date;

public final class UserPresentReceiver
  extends BroadcastReceiver
{
  private static UserPresentReceiver instance = null;
  private boolean registered = false;
  
  public static void register(Context context)
  {
    if (instance == null) {
      instance = new UserPresentReceiver();
    }
    if (!instance.registered)
    {
      IntentFilter filter = new IntentFilter("android.intent.action.USER_PRESENT");
      if (instance == null) {
        instance = new UserPresentReceiver();
      }
      context.registerReceiver(instance, filter);
      if (instance == null) {
        instance = new UserPresentReceiver();
      }
      instance.registered = true;
    }
  }
  
  public static void unregister(Context context)
  {
    if (instance == null) {
      instance = new UserPresentReceiver();
    }
    if (instance.registered)
    {
      if (instance == null) {
        instance = new UserPresentReceiver();
      }
      context.unregisterReceiver(instance);
      if (instance == null) {
        instance = new UserPresentReceiver();
      }
      instance.registered = false;
    }
  }
  
  @Override
  public final void onReceive(Context context, Intent intent)
  {
    Context appContext = MobileSecurityApplication.getInstance();
    Date lastUpdateDate = ApplicationSettings.isBatchEditing().getDate(ApplicationSettings.Key.LAST_UPDATE_DATE);
    boolean bootReceiverEnabled = false;
    // The boot receiver is consulted only while no update is recorded, meaning a null date or the
    // EPOCH value; after an update a user-present intent always starts the service.
    if ((lastUpdateDate == null) || (ApplicationSettings.EPOCH.equals(lastUpdateDate)))
    {
      ComponentName bootReceiver = new ComponentName(appContext, OnBootReceiver.class);
      PackageManager packageManager = appContext.getPackageManager();
      int state = packageManager.getComponentEnabledSetting(bootReceiver);
      // 0 = default state, 1 = enabled, 2 = disabled
      if (state == 0)
      {
        // The default state is resolved through ComponentHelper.isComponentEnabled into enabled
        // (1) or disabled (2).
        if (ComponentHelper.isComponentEnabled(appContext, packageManager, bootReceiver)) {
          state = 1;
        } else {
          state = 2;
        }
      }
      if (state == 1) {
        bootReceiverEnabled = true;
      }
    }
    // E.g. no update yet and boot receiver enabled returns here; no update yet but disabled falls
    // through to start the service.
    if (bootReceiverEnabled) {
      return;
    }
    // Only the user-present action starts the service; other actions are ignored.
    if ("android.intent.action.USER_PRESENT".equals(intent.getAction()))
    {
      Intent serviceIntent = new Intent(context, RemoteATService.class);
      serviceIntent.setAction("com.telteno.ms.remote.at.USER_PRESENT");
      context.startService(serviceIntent);
    }
  }
}
