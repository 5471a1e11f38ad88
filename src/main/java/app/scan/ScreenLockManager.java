/*
 * Locks the screen through device admin. lockDevice saves the original values, then sets the admin
 * maximum time-to-lock to 1 and the inactivity_time system setting to "0". It then posts
 * lockRunnable to the main looper. That runnable re-posts itself every 20 ms until the shortened
 * timeout holds, then locks, sends a local completion broadcast and restores the saved values. The
 * locked flag stays set until unlock. scheduleLock calls lockDevice after 4 seconds.
 */
package app.scan;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telteno.ms.engine.MobileSecurityApplication;

public final class ScreenLockManager {
  private static ScreenLockManager INSTANCE = new ScreenLockManager();
  private final Runnable delayedLockRunnable;
  private final Context context;
  private final Handler mainHandler;
  private final Runnable lockRunnable;
  /**
   * Written by lockRunnable and unlock. Reads go through isLocked under the instance lock.
   */
  private volatile boolean locked;
  /**
   * The saved originals. Null means there is nothing to restore.
   */
  private String savedInactivityTime;
  private Long savedMaxTimeToLock;

  private ScreenLockManager() {
    final ScreenLockManager self = this;
    lockRunnable = new Runnable() {
      @Override
      public final void run() {
        synchronized (self) {
          AntiTheftManager antiTheftManager = AntiTheftManager.getInstance();
          DeviceAdminHelper deviceHelper = DeviceAdminHelper.getInstance();
          try {
            String inactivityTime = Settings.System.getString(antiTheftManager.resolver, "inactivity_time");
            // Retry until the shortened lock timeout has taken effect
            if ((deviceHelper.policyManager.getMaximumTimeToLock(deviceHelper.adminComponent) != 1L ||
                 self.savedInactivityTime != null && inactivityTime != null && !inactivityTime.equals("0")) &&
                deviceHelper.policyManager.getMaximumTimeToLock(deviceHelper.adminComponent) != 0L) {
              // Example: a timeout of 30000 re-posts, and so does 1 while inactivity_time is still
              // nonzero with a saved value. A timeout of 0 never waits.
              self.mainHandler.postDelayed(self.lockRunnable, 20L);
              return;
            }
          } catch (SecurityException e) {
          }
          try {
            // locked takes the result of the admin lock call.
            self.locked = deviceHelper.lockDevice();
            boolean lockSuccess = self.locked;
            LocalBroadcastManager.getInstance(self.context).sendBroadcast(new Intent("telteno.CustomBroadcastIntent.device_locking_complete"));
          } catch (SecurityException e) {
          }
          // Restoring happens after the lock attempt, whether it succeeded or threw.
          if (self.savedInactivityTime != null && self.savedInactivityTime.length() > 0) {
            try {
              String tmpInactivityTime = self.savedInactivityTime;
              Settings.System.putString(antiTheftManager.resolver, "inactivity_time", tmpInactivityTime);
            } catch (Exception e) {
            }
            self.savedInactivityTime = null;
          }
          if (self.savedMaxTimeToLock != null) {
            try {
              long timeToRestore = self.savedMaxTimeToLock.longValue();
              deviceHelper.policyManager.setMaximumTimeToLock(deviceHelper.adminComponent, timeToRestore);
            } catch (SecurityException e) {
            }
            self.savedMaxTimeToLock = null;
          }
        }
      }
    };
    delayedLockRunnable = new Runnable() {
      @Override
      public final void run() {
        self.lockDevice();
      }
    };
    this.context = MobileSecurityApplication.getInstance();
    this.mainHandler = new Handler(Looper.getMainLooper());
  }

  public static ScreenLockManager getInstance() {
    return INSTANCE;
  }

  public final synchronized boolean isLocked() {
    return this.locked;
  }

  public final synchronized void unlock() {
    // Only clears the flag and the user-present receiver. The lock settings are not touched.
    this.locked = false;
    UserPresentReceiver.unregister(MobileSecurityApplication.getInstance());
  }

  /**
   * Does nothing when already locked or when device admin is off. Saved values are kept until a
   * lock run restores them, so repeated calls keep the original values.
   */
  public final synchronized void lockDevice() {
    if (!this.locked) {
      DeviceAdminHelper deviceHelper = DeviceAdminHelper.getInstance();
      if (deviceHelper.isAdminEnabled()) {
        try {
          long maxTime = deviceHelper.policyManager.getMaximumTimeToLock(deviceHelper.adminComponent);
          // 1 is already the target, and 0, which DevicePolicyManager treats as no limit, is left
          // alone.
          if (maxTime != 1 && maxTime != 0) {
            this.savedMaxTimeToLock = Long.valueOf(maxTime);
            deviceHelper.policyManager.setMaximumTimeToLock(deviceHelper.adminComponent, 1L);
          }
        } catch (SecurityException e) {
        }
        AntiTheftManager antiTheftManager = AntiTheftManager.getInstance();
        try {
          String inactivityTime = Settings.System.getString(antiTheftManager.resolver, "inactivity_time");
          if (inactivityTime != null && !inactivityTime.equals("0")) {
            Settings.System.putString(antiTheftManager.resolver, "inactivity_time", "0");
            this.savedInactivityTime = inactivityTime;
          }
        } catch (Exception e) {
        }
        // Removing first keeps at most one lock run queued.
        this.mainHandler.removeCallbacks(this.lockRunnable);
        this.mainHandler.post(this.lockRunnable);
        Context context = MobileSecurityApplication.getInstance();
        AntiTheftManager antiTheft = AntiTheftManager.getInstance();
        // The user-present receiver is registered only when the lock command is enabled in
        // settings and device admin currently allows it.
        boolean isLockAllowed = antiTheft.getSettings().endBatchEdit().contains(AntiTheftSettings.Command.COMMAND_LOCK) && antiTheft.isCommandAllowed(AntiTheftSettings.Command.COMMAND_LOCK);
        if (isLockAllowed) {
          UserPresentReceiver.register(context);
        }
      }
    }
  }

  public final synchronized void scheduleLock() {
    // Each call posts another delayed run. Runs that arrive after a successful lock do nothing.
    this.mainHandler.postDelayed(this.delayedLockRunnable, 4000L);
  }
}
