/*
 * Caches whether the device has a screen password, refreshing it through DeviceAdminHelper and
 * telling registered listeners when a refresh flips it. It can also open the system password
 * screen and, with admin active and no password cached, set a new password. Most methods
 * synchronize on the tracker, so listener callbacks run while its lock is held.
 */
package app.scan;

import android.content.Context;
import android.content.Intent;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.ArrayList;

public final class PasswordStateTracker
{
  /**
   * Volatile because resetPassword is not synchronized and writes this field.
   */
  private volatile boolean passwordSet = false;
  private ArrayList<Listener> listeners = new ArrayList<Listener>();
  public final Context context = MobileSecurityApplication.getInstance();
  
  public final synchronized boolean isPasswordSet()
  {
    // Each call re-queries the device before answering.
    updateState(false);
    return this.passwordSet;
  }
  
  /**
   * Listeners are told only when shouldNotify is true and the state actually changed. While admin
   * is disabled, the state is always false.
   */
  public final synchronized void updateState(boolean shouldNotify)
  {
    DeviceAdminHelper adminHelper = DeviceAdminHelper.getInstance();
    boolean wasSet = this.passwordSet;
    if (adminHelper.isAdminEnabled())
    {
      this.passwordSet = adminHelper.isDeviceSecured(this.context);
    }
    else
    {
      this.passwordSet = false;
    }
    if ((wasSet != this.passwordSet) && (shouldNotify)) {
      notifyListeners();
    }
  }
  
  public final synchronized void addListener(Listener listener)
  {
    // Null and duplicate listeners are ignored.
    if ((!this.listeners.contains(listener)) && (listener != null)) {
      this.listeners.add(listener);
    }
  }
  
  public final synchronized void removeListener(Listener listener)
  {
    this.listeners.remove(listener);
  }
  
  private synchronized void notifyListeners()
  {
    for (Listener listener : this.listeners) {
      listener.onPasswordStateChanged(this.passwordSet);
    }
  }
  
  public static boolean openPasswordSettings(Context context)
  {
    try
    {
      // Only a SecurityException is caught; other failures to start the activity propagate.
      context.startActivity(new Intent("android.app.action.SET_NEW_PASSWORD"));
      return true;
    }
    catch (SecurityException ignored) {}
    return false;
  }
  
  public final boolean resetPassword(String password)
  {
    DeviceAdminHelper adminHelper = DeviceAdminHelper.getInstance();
    // Uses the cached flag without refreshing it first.
    if ((adminHelper.isAdminEnabled()) && (!this.passwordSet)) {
      try
      {
        adminHelper.policyManager.setPasswordMinimumLength(adminHelper.adminComponent, 0);
        adminHelper.policyManager.setPasswordQuality(adminHelper.adminComponent, 0);
        try
        {
          adminHelper.policyManager.resetPassword("", 1);
        }
        catch (SecurityException ignored) {}
        // At most 16 characters are used, e.g. a 20-character password keeps its first 16.
        String truncated = password.substring(0, Math.min(16, password.length()));
        boolean isSet = adminHelper.policyManager.resetPassword(truncated, 1);
        // The outcome is stored directly, without notifying listeners.
        this.passwordSet = isSet;
        return isSet;
      }
      catch (SecurityException ignored) {}
    }
    return false;
  }
  
  public static abstract interface Listener
  {
    public abstract void onPasswordStateChanged(boolean passwordSet);
  }
}
