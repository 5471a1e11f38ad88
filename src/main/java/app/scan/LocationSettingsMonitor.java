/*
 * Watches the secure setting for allowed location providers and, on each change, shows or clears a
 * notification asking for location when the locate command is in use. register and unregister add
 * and remove a single observer that runs on the main looper. After deciding on the notification,
 * the observer schedules an update in 15 seconds and broadcasts the change. One monitor exists per
 * process, built from the first context passed in.
 */
package app.scan;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

public final class LocationSettingsMonitor
{
  private static LocationSettingsMonitor instance;
  private ContentObserver observer = null;
  final Context context;
  NotificationHelper notifier;
  
  private LocationSettingsMonitor(Context context)
  {
    this.context = context;
    this.notifier = new NotificationHelper(this.context);
  }
  
  public static synchronized LocationSettingsMonitor getInstance(Context context)
  {
    // Later calls ignore their context and return the monitor built from the first one.
    if (instance == null) {
      instance = new LocationSettingsMonitor(context);
    }
    return instance;
  }
  
  public final void register()
  {
    // A non-null observer means registration already happened, so repeated calls add no second
    // observer.
    if (this.observer == null)
    {
      ContentResolver resolver = this.context.getContentResolver();
      this.observer = new LocationSettingsObserver();
      try
      {
        // Registration errors are swallowed while observer stays set, so register won't retry
        // until unregister clears it.
        resolver.registerContentObserver(Uri.withAppendedPath(Settings.Secure.CONTENT_URI, "location_providers_allowed"), true, this.observer);
      }
      catch (Exception ignored) {}
    }
  }
  
  public final void unregister()
  {
    if (this.observer != null)
    {
      this.context.getContentResolver().unregisterContentObserver(this.observer);
      // Cancelling id -29 removes any notification the observer left behind.
      this.notifier.notificationManager.cancel(-29);
      this.observer = null;
    }
  }
  
  final class LocationSettingsObserver
    extends ContentObserver
  {
    private LocationSettingsMonitor monitor;
    
    public LocationSettingsObserver()
    {
      // The main-looper handler makes onChange run on the UI thread.
      super(new Handler(Looper.getMainLooper()));
      this.monitor = LocationSettingsMonitor.this;
    }
    
    @Override
    public final void onChange(boolean selfChange)
    {
      super.onChange(selfChange);
      FeatureFlag finder = FeatureFlag.FINDER;
      Context context = this.monitor.context;
      String message;
      // A message exists only when either finder resource flag is true, the finder feature is
      // active and the enabled commands include locate; otherwise the method returns with nothing
      // scheduled or broadcast.
      if (((context.getResources().getBoolean(finder.labelResId)) || (context.getResources().getBoolean(finder.summaryResId)))
          && (FeatureFlag.FINDER.isActive(this.monitor.context))
          && (AntiTheftManager.getInstance().getSettings().endBatchEdit().contains(AntiTheftSettings.Command.COMMAND_LOCATE))) {
        message = this.monitor.context.getString(2131755351, new Object[] { "Mobile Security", this.monitor.context.getString(2131755328) });
      } else {
        message = null;
      }
      if (TextUtils.isEmpty(message)) {
        return;
      }
      AntiTheftManager antiTheftManager = AntiTheftManager.getInstance();
      // Location unavailable shows the notification; available clears it, both under id -29.
      if (!new LocationCheck(antiTheftManager.context).isLocationAvailable()) {
        this.monitor.notifier.showNotification(-29, message);
      } else {
        this.monitor.notifier.notificationManager.cancel(-29);
      }
      UpdateScheduler.getInstance().scheduleUpdate(15000L);
      Intent changed = new Intent("BROADCAST_LOCATION_SETTINGS_CHANGED");
      this.monitor.context.sendBroadcast(changed);
    }
  }
}
