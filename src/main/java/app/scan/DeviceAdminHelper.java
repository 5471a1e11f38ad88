package app.scan;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.telteno.antitheft.receiver.OnDeviceAdminActionReceiver;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.List;

public final class DeviceAdminHelper
{
  private static DeviceAdminHelper instance = null;
  public final ComponentName adminComponent;
  public final DevicePolicyManager policyManager;
  
  /**
   * Built when the class loads, so the application context must already be available the first
   * time this class is used.
   */
  static
  {
    instance = new DeviceAdminHelper();
  }
  
  private DeviceAdminHelper()
  {
    Context localContext = MobileSecurityApplication.getInstance();
    this.adminComponent = new ComponentName(localContext, OnDeviceAdminActionReceiver.class);
    this.policyManager = ((DevicePolicyManager)localContext.getSystemService(Context.DEVICE_POLICY_SERVICE));
  }
  
  public static DeviceAdminHelper getInstance()
  {
    return instance;
  }
  
  /**
   * When paramBoolean is true, a query broadcast is sent before the intent is built. A null
   * explanation leaves the explanation extra out.
   */
  public final Intent createAddAdminIntent(String paramString, boolean paramBoolean, Activity paramActivity)
  {
    if (paramBoolean) {
      paramActivity.sendBroadcast(new Intent("telteno.CustomBroadcastIntent.device_admin_query"));
    }
    Intent localIntent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
    localIntent.putExtra("android.app.extra.DEVICE_ADMIN", this.adminComponent);
    if (paramString != null) {
      localIntent.putExtra("android.app.extra.ADD_EXPLANATION", paramString);
    }
    localIntent.addFlags(1082130432);
    return localIntent;
  }
  
  /**
   * Does nothing when admin is already active. The result comes back with request code paramInt1.
   * A paramInt2 of 2 selects the other explanation text.
   */
  public final void requestAdminActivation(Activity paramActivity, int paramInt1, boolean paramBoolean, int paramInt2)
  {
    if (!isAdminEnabled())
    {
      String str;
      if (paramInt2 != 2) {
        str = paramActivity.getString(2131755538, new Object[] { "Mobile Security" });
      } else {
        str = paramActivity.getString(2131755353, new Object[] { paramActivity.getString(2131755328) });
      }
      paramActivity.startActivityForResult(createAddAdminIntent(str, paramBoolean, paramActivity), paramInt1);
    }
  }
  
  public final boolean isAdminEnabled()
  {
    // Being reported active is not enough; the component must also be in the active list. If the
    // list is null or the component is missing, the registration is removed and false is returned.
    // A SecurityException during removal is ignored.
    if (this.policyManager.isAdminActive(this.adminComponent))
    {
      List<ComponentName> localList = this.policyManager.getActiveAdmins();
      if (localList == null)
      {
        try
        {
          this.policyManager.removeActiveAdmin(this.adminComponent);
        }
        catch (SecurityException localSecurityException) {}
        return false;
      }
      for (ComponentName localName : localList)
      {
        if (localName.equals(this.adminComponent)) {
          return true;
        }
      }
      // Reported active but not listed: drop the stale registration.
      try
      {
        this.policyManager.removeActiveAdmin(this.adminComponent);
      }
      catch (SecurityException localSecurityException) {}
    }
    return false;
  }
  
  /**
   * Locks only when a device password is set. After locking it pauses 200 ms, and it still returns
   * true if the pause is interrupted.
   */
  final boolean lockDevice()
  {
    if (AntiTheftManager.getInstance().getDeviceAdminHelper().isPasswordSet())
    {
      this.policyManager.lockNow();
      try
      {
        Thread.sleep(200L);
      }
      catch (InterruptedException localInterruptedException) {}
      return true;
    }
    return false;
  }
  
  public final boolean isDeviceSecured(Context paramContext)
  {
    boolean bool;
    // From API 23 the keyguard answers directly. A null context or null manager is logged and
    // reported as false.
    if (Build.VERSION.SDK_INT >= 23)
    {
      if (paramContext != null)
      {
        KeyguardManager localKeyguardManager = (KeyguardManager)paramContext.getSystemService(Context.KEYGUARD_SERVICE);
        if (localKeyguardManager != null) {
          return localKeyguardManager.isDeviceSecure();
        }
        UpstreamEvent.log("E", "DeviceAdministrator", "Password couldn't be checked due to null keyguardmanager");
      }
      else
      {
        UpstreamEvent.log("E", "DeviceAdministrator", "Password couldn't be checked due to null context");
      }
      bool = false;
    }
    else
    {
      // Temporarily require any password so the sufficiency check tells whether one is set.
      int i = this.policyManager.getPasswordQuality(this.adminComponent);
      // The previous quality is restored afterwards, so the policy is unchanged when the method
      // returns.
      if (i != 65536) {
        this.policyManager.setPasswordQuality(this.adminComponent, 65536);
      }
      // If the sufficiency check throws IllegalStateException, the device counts as secured.
      bool = true;
      try
      {
        bool = this.policyManager.isActivePasswordSufficient();
      }
      catch (IllegalStateException localIllegalStateException) {}
      if (i != 65536) {
        this.policyManager.setPasswordQuality(this.adminComponent, i);
      }
    }
    return bool;
  }
}
