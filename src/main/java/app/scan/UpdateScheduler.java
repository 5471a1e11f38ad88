/*
 * Holds a single scheduler, created in the static initializer as a DailyUpdateScheduler, that sets
 * a one-shot alarm to start the updater service after an interval. Subclasses supply the default
 * interval. Each scheduling call also records the trigger time in the application settings and
 * registers an events listener with the connectivity observer.
 */
package app.scan;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.updater.UpdaterService;

import java.util.Calendar;
import java.util.Date;

public abstract class UpdateScheduler {

	private Context context;
	
	private static UpdateScheduler instance;
    
    static {
        instance = new DailyUpdateScheduler();
    }

	public UpdateScheduler() {
		context = MobileSecurityApplication.getInstance();
	}

    public static synchronized UpdateScheduler getInstance() {
        return instance;
    }
    
	public final boolean scheduleDefault() {
		return this.scheduleUpdate(getIntervalMillis());
	}

	public final boolean scheduleUpdate(final long intervalMillis) {
		
		final Intent intent = new Intent(context, UpdaterService.class);
		intent.putExtra("com.telteno.updater.UpdaterService.SERVICE_TYPE", 1);
		// FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent, so an alarm set earlier
		// with it no longer fires.
		final PendingIntent pendingIntent = PendingIntent.getService(context, 0,
				intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    	
    	final AlarmManager alarmMgr = 
    			(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

 		if (alarmMgr == null || pendingIntent == null)
			return false;

		// The trigger is measured from now: an interval of 3,600,000 ms fires about one hour after
		// the call.
		final long nextTriggerMillis = Calendar.getInstance().getTimeInMillis() + intervalMillis;

        // An RTC alarm does not wake a sleeping device; it is delivered once the device is next
        // awake.
        alarmMgr.set(AlarmManager.RTC, nextTriggerMillis, pendingIntent);
        
        ApplicationSettings.isBatchEditing().putDate(
        		ApplicationSettings.Key.SCHEDULED_UPDATE_TIME, 
        		new Date(nextTriggerMillis));

        ConnectivityObserver.getInstance().addListener(Events.getInstance());

        return true;
	}
	
	protected abstract long getIntervalMillis();
}
