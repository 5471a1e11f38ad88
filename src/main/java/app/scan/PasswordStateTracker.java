package app.scan;

import android.content.Context;
import android.content.Intent;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.ArrayList;

public final class PasswordStateTracker
{
  private volatile boolean passwordSet = false;
  private ArrayList<Listener> listeners = new ArrayList<Listener>();
  public final Context context = MobileSecurityApplication.getInstance();
  
  /**
   * Re-reads the state from the device first, without notifying listeners.
   */
  public final synchronized boolean isPasswordSet()
  {
    updateState(false);
    return this.passwordSet;
  }
  
  /**
   * Listeners are told only when paramBoolean is true and the state actually changed. While admin
   * is disabled, the state is always false.
   */
  public final synchronized void updateState(boolean paramBoolean)
  {
    DeviceAdminHelper localDeviceAdminHelper = DeviceAdminHelper.getInstance();
    boolean bool = this.passwordSet;
    if (localDeviceAdminHelper.isAdminEnabled())
    {
      this.passwordSet = localDeviceAdminHelper.isDeviceSecured(this.context);
      boolean newState = this.passwordSet;
    }
    else
    {
      this.passwordSet = false;
    }
    if ((bool != this.passwordSet) && (paramBoolean)) {
      notifyListeners();
    }
  }
  
  public final synchronized void addListener(Listener paramListener)
  {
    // Null listeners and duplicates are ignored.
    if ((!this.listeners.contains(paramListener)) && (paramListener != null)) {
      this.listeners.add(paramListener);
    }
  }
  
  public final synchronized void removeListener(Listener paramListener)
  {
    this.listeners.remove(paramListener);
  }
  
  /**
   * The list is iterated directly under the lock, so callbacks must not add or remove listeners.
   */
  private synchronized void notifyListeners()
  {
    for (Listener localListener : this.listeners) {
      localListener.onPasswordStateChanged(this.passwordSet);
    }
  }
  
  /**
   * Returns false only on SecurityException; other failures propagate.
   */
  public static boolean openPasswordSettings(Context paramContext)
  {
    try
    {
      paramContext.startActivity(new Intent("android.app.action.SET_NEW_PASSWORD"));
      return true;
    }
    catch (SecurityException localSecurityException) {}
    return false;
  }
  
  /**
   * Acts only when admin is enabled and no password is recorded. Minimum length and quality are
   * lowered to 0 first. The password is cleared, then set to at most 16 characters; for example, a
   * 20-character input keeps its first 16.
   */
  public final boolean resetPassword(String paramString)
  {
    DeviceAdminHelper localDeviceAdminHelper = DeviceAdminHelper.getInstance();
    if ((localDeviceAdminHelper.isAdminEnabled()) && (!this.passwordSet)) {
      try
      {
        localDeviceAdminHelper.policyManager.setPasswordMinimumLength(localDeviceAdminHelper.adminComponent, 0);
        localDeviceAdminHelper.policyManager.setPasswordQuality(localDeviceAdminHelper.adminComponent, 0);
        try
        {
          localDeviceAdminHelper.policyManager.resetPassword("", 1);
        }
        catch (SecurityException localSecurityException3) {}
        String str = paramString.substring(0, Math.min(16, paramString.length()));
        boolean bool = localDeviceAdminHelper.policyManager.resetPassword(str, 1);
        this.passwordSet = bool;
        return bool;
      }
      catch (SecurityException localSecurityException2) {}
    }
    return false;
  }
  
  public static abstract interface Listener
  {
    public abstract void onPasswordStateChanged(boolean paramBoolean);
  }
}
