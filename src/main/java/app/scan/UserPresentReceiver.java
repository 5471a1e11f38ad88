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
  
  /**
   * The registered flag ensures repeated calls register the receiver only once.
   */
  public static void register(Context paramContext)
  {
    if (instance == null) {
      instance = new UserPresentReceiver();
    }
    if (!instance.registered)
    {
      IntentFilter localIntentFilter = new IntentFilter("android.intent.action.USER_PRESENT");
      if (instance == null) {
        instance = new UserPresentReceiver();
      }
      paramContext.registerReceiver(instance, localIntentFilter);
      if (instance == null) {
        instance = new UserPresentReceiver();
      }
      instance.registered = true;
    }
  }
  
  /**
   * Unregisters only when registered, since unregistering a receiver that was never registered
   * throws.
   */
  public static void unregister(Context paramContext)
  {
    if (instance == null) {
      instance = new UserPresentReceiver();
    }
    if (instance.registered)
    {
      if (instance == null) {
        instance = new UserPresentReceiver();
      }
      paramContext.unregisterReceiver(instance);
      if (instance == null) {
        instance = new UserPresentReceiver();
      }
      instance.registered = false;
    }
  }
  
  @Override
  public final void onReceive(Context paramContext, Intent paramIntent)
  {
    Context localContext = (MobileSecurityApplication)MobileSecurityApplication.getInstance();
    Date localDate = ApplicationSettings.isBatchEditing().getDate(ApplicationSettings.Key.LAST_UPDATE_DATE);
    boolean bootReceiverEnabled = false;
    // The boot receiver is inspected only when no last-update date is stored or the stored date
    // equals EPOCH.
    if ((localDate == null) || (ApplicationSettings.EPOCH.equals(localDate)))
    {
      ComponentName localName = new ComponentName(localContext, OnBootReceiver.class);
      PackageManager localPackageManager = localContext.getPackageManager();
      int i = localPackageManager.getComponentEnabledSetting(localName);
      // 0 = default state, 1 = enabled, 2 = disabled
      if (i == 0)
      {
        // The default state is resolved through ComponentHelper.isComponentEnabled into enabled
        // (1) or disabled (2).
        if (ComponentHelper.isComponentEnabled(localContext, localPackageManager, localName)) {
          i = 1;
        } else {
          i = 2;
        }
      }
      if (i == 1) {
        bootReceiverEnabled = true;
      }
    }
    // If that boot receiver is enabled, this event is dropped. Otherwise a USER_PRESENT broadcast
    // is forwarded to RemoteATService.
    if (bootReceiverEnabled) {
      return;
    }
    if ("android.intent.action.USER_PRESENT".equals(paramIntent.getAction()))
    {
      Intent localIntent = new Intent(paramContext, RemoteATService.class);
      localIntent.setAction("com.telteno.ms.remote.at.USER_PRESENT");
      paramContext.startService(localIntent);
    }
  }
}
