/*
 * Wraps the device policy service for one admin component: it builds and launches the activation
 * request, checks whether that admin is really active, locks the screen and reports whether a
 * screen lock is set. A single instance is created eagerly in the static initializer from the
 * application instance, so the application must already exist when this class first loads.
 * isAdminEnabled gates the activation request, and lockDevice asks the anti-theft manager's
 * password state before locking.
 */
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
  /**
   * Assigned once in the static block; getInstance just returns it.
   */
  private static DeviceAdminHelper instance = null;
  public final ComponentName adminComponent;
  public final DevicePolicyManager policyManager;
  
  static
  {
    instance = new DeviceAdminHelper();
  }
  
  private DeviceAdminHelper()
  {
    Context context = MobileSecurityApplication.getInstance();
    // The admin is identified by this receiver component, and every policy call below passes the
    // same component.
    this.adminComponent = new ComponentName(context, OnDeviceAdminActionReceiver.class);
    this.policyManager = ((DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE));
  }
  
  public static DeviceAdminHelper getInstance()
  {
    return instance;
  }
  
  /**
   * When sendQuery is true, a query broadcast is sent before the intent is built. A null
   * explanation leaves the explanation extra out.
   */
  public final Intent createAddAdminIntent(String explanation, boolean sendQuery, Activity activity)
  {
    // The query broadcast goes out before the intent is returned, so it is sent even if the caller
    // never starts that intent.
    if (sendQuery) {
      activity.sendBroadcast(new Intent("telteno.CustomBroadcastIntent.device_admin_query"));
    }
    Intent intent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
    intent.putExtra("android.app.extra.DEVICE_ADMIN", this.adminComponent);
    if (explanation != null) {
      intent.putExtra("android.app.extra.ADD_EXPLANATION", explanation);
    }
    intent.addFlags(1082130432);
    return intent;
  }
  
  /**
   * Does nothing when admin is already active. The result comes back with request code requestCode.
   * An explanationKind of 2 selects the other explanation text.
   */
  public final void requestAdminActivation(Activity activity, int requestCode, boolean sendQuery, int explanationKind)
  {
    // Returning early avoids reopening the activation screen when admin is already active, so the
    // caller then receives no result for requestCode.
    if (!isAdminEnabled())
    {
      String explanation;
      // Any value other than 2, including 0 or negatives, falls through to the default explanation
      // text.
      if (explanationKind != 2) {
        explanation = activity.getString(2131755538, new Object[] { "Mobile Security" });
      } else {
        explanation = activity.getString(2131755353, new Object[] { activity.getString(2131755328) });
      }
      activity.startActivityForResult(createAddAdminIntent(explanation, sendQuery, activity), requestCode);
    }
  }
  
  public final boolean isAdminEnabled()
  {
    // Active only counts when the component also appears in getActiveAdmins; a null list and a
    // missing entry both end in removing the admin and returning false.
    if (this.policyManager.isAdminActive(this.adminComponent))
    {
      List<ComponentName> activeAdmins = this.policyManager.getActiveAdmins();
      if (activeAdmins == null)
      {
        try
        {
          // A SecurityException from the removal is swallowed, so the method still reports false.
          this.policyManager.removeActiveAdmin(this.adminComponent);
        }
        catch (SecurityException ignored) {}
        return false;
      }
      for (ComponentName admin : activeAdmins)
      {
        if (admin.equals(this.adminComponent)) {
          return true;
        }
      }
      // Reported active but not listed: drop the stale registration.
      try
      {
        this.policyManager.removeActiveAdmin(this.adminComponent);
      }
      catch (SecurityException ignored) {}
    }
    return false;
  }
  
  final boolean lockDevice()
  {
    // Locking happens only when a screen password exists; otherwise false comes back and the
    // screen is left alone.
    if (AntiTheftManager.getInstance().getDeviceAdminHelper().isPasswordSet())
    {
      this.policyManager.lockNow();
      try
      {
        // Short pause after lockNow before reporting success; an interrupt only ends the wait
        // early.
        Thread.sleep(200L);
      }
      catch (InterruptedException ignored) {}
      return true;
    }
    return false;
  }
  
  public final boolean isDeviceSecured(Context context)
  {
    boolean secured;
    // From Android M the keyguard answers directly; a missing context or keyguard service is
    // logged and counted as not secured.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      if (context != null)
      {
        KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
          return keyguardManager.isDeviceSecure();
        }
        UpstreamEvent.log("E", "DeviceAdministrator", "Password couldn't be checked due to null keyguardmanager");
      }
      else
      {
        UpstreamEvent.log("E", "DeviceAdministrator", "Password couldn't be checked due to null context");
      }
      secured = false;
    }
    else
    {
      // Temporarily require any password so the sufficiency check tells whether one is set.
      int previousQuality = this.policyManager.getPasswordQuality(this.adminComponent);
      // Quality is changed only when it differs and is restored afterwards, leaving the admin's
      // own setting as it was.
      if (previousQuality != 65536) {
        this.policyManager.setPasswordQuality(this.adminComponent, 65536);
      }
      secured = true;
      try
      {
        // If the check throws IllegalStateException, secured stays true.
        secured = this.policyManager.isActivePasswordSufficient();
      }
      catch (IllegalStateException ignored) {}
      if (previousQuality != 65536) {
        this.policyManager.setPasswordQuality(this.adminComponent, previousQuality);
      }
    }
    return secured;
  }
}
