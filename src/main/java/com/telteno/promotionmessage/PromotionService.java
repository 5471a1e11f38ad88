/*
 * Shows a promotion notification on a schedule and opens its URL. schedule() starts the service to
 * plan the next alarm, and each start reads the current info from FsmsUpdateInformation. A start
 * then opens the URL when the launchUrl extra matches the info's uri, otherwise it shows the
 * notification and reschedules, or only reschedules for scheduleOnly starts.
 * SCHEDULED_PROMOTION_TIME is shared state: scheduleAlarm writes it, computeDelay reads it, and
 * the epoch means nothing is scheduled. After the URL has been opened, every start stops at the
 * first check.
 */
package com.telteno.promotionmessage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.format.Time;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;

import java.util.Calendar;
import java.util.Date;

import app.scan.NotificationHelper;
import app.scan.NotificationIntents;
import app.scan.TimeSpan;

public class PromotionService extends Service
{
    public PromotionService()
    {
    }

    /**
     * Starts the service with just the scheduleOnly extra, so that run plans the next alarm and
     * shows nothing.
     */
    public static synchronized void schedule(Context context)
    {
        Intent serviceIntent = new Intent(context, PromotionService.class);
        serviceIntent.putExtra("com.telteno.promotionmessage.notify.scheduleOnly", true);
        context.startService(serviceIntent);
    }
    
    // called once every time a service is started
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        ApplicationSettings settingsStore = ApplicationSettings.isBatchEditing();
        
        // get out of the way if promotion url has already been launched;
        if (settingsStore.getBoolean(ApplicationSettings.Key.PROMOTION_MESSAGE_URL_LAUNCHED)) {
            stopSelf(startId);
            return Service.START_STICKY;
        }

        // Android passes a null intent when it restarts a sticky service with no pending start, so
        // such a restart does nothing.
        if (null == intent) {
            stopSelf(startId);
            return Service.START_STICKY;
        }
        
        NotificationIntents info = FsmsUpdateInformation.getInstance(this).getUpdateInfo();
        
        final String launchUrlStr = intent.getStringExtra("com.telteno.promotionmessage.notify.launchUrl");
        final boolean isScheduleCall = intent.getBooleanExtra("com.telteno.promotionmessage.notify.scheduleOnly", false);
        
        if (info != null) {
            // A launchUrl that doesn't match the current info's uri is not opened; the start falls
            // through to the branches below.
            if ((launchUrlStr != null) && launchUrlStr.equals(info.uri.toString())) {
                Intent launchUrlintent = new Intent(Intent.ACTION_VIEW, Uri.parse(launchUrlStr));
                launchUrlintent.addCategory(Intent.CATEGORY_BROWSABLE);
                launchUrlintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.getApplicationContext().startActivity(launchUrlintent);
                // computeDelay reads the epoch as nothing scheduled.
                Date d = new Date(0);
                settingsStore.putDate(ApplicationSettings.Key.SCHEDULED_PROMOTION_TIME, d);
                settingsStore.putBoolean(ApplicationSettings.Key.PROMOTION_MESSAGE_URL_LAUNCHED, true);
            }  else if (!isScheduleCall) {
                NotificationHelper notificationHelper = new NotificationHelper(MobileSecurityApplication.getInstance());
                // Cancelling the same id before showing keeps only one promotion notification on
                // screen.
                notificationHelper.notificationManager.cancel(-18);
                notificationHelper.showNotification(-18, info.text, info.uri.toString());
                // A delay of zero or less (next slot past expiry or already due) sets no further
                // alarm.
                long delay = computeDelay(info);
                
                if (delay > 0) { 
                    scheduleAlarm(this, delay);  //schedule alarm for promotion message
                }
            } else {
                long delay = computeDelay(info);
                
                if (delay > 0) {
                    scheduleAlarm(this, delay);  //schedule alarm for the next promotion message
                }
            }
        }        
        stopSelf(startId);
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    private static boolean scheduleAlarm(Context context, long delay)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent, so at most
        // one alarm is pending. Its intent carries no extras, so when it fires the service takes
        // the notification branch.
        PendingIntent pintent = PendingIntent.getService(context, 0,
                                                         new Intent(context, PromotionService.class),
                                                         PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (alarmManager != null && pintent != null) {
            final long scheduledTime = Calendar.getInstance().getTimeInMillis() + delay;
            // RTC alarms don't wake the device. The scheduled time is stored so that a later
            // computeDelay can return the remaining wait.
            alarmManager.set(AlarmManager.RTC, scheduledTime, pintent);            
            ApplicationSettings settings = ApplicationSettings.isBatchEditing();
            java.util.Date date = new java.util.Date(scheduledTime);
            settings.putDate (ApplicationSettings.Key.SCHEDULED_PROMOTION_TIME, date);
            return true;
        }
        return false;
    }
    
    /**
     * Returns milliseconds until the next showing at info.time, or -1 past expiry. Before the
     * created date it advances whole days, truncated, so 2.5 days gives 2. With nothing scheduled
     * it picks today, or tomorrow when now's HHMM plus 2 exceeds the target's: at 14:00 against
     * 09:30, 1402 > 930 gives tomorrow. A future scheduled time returns its remaining wait without
     * the expiry check; otherwise it advances info.code days.
     */
    private static long computeDelay(NotificationIntents info)
    {
		Calendar calendar =  Calendar.getInstance();
        Time dayTime = info.time;
		Date now = calendar.getTime();
		long nowT = now.getTime(); 
		long nt = ApplicationSettings.isBatchEditing().getDate(ApplicationSettings.Key.SCHEDULED_PROMOTION_TIME).getTime();
		
		// now is before our created date:
		if (nowT < info.createdDate.getTime())
		{
		    int daysUntilCreated = (int) (new TimeSpan(info.createdDate.getTime() - calendar.getTime().getTime()).milliseconds / 86400000L);
		    
			calendar.add(Calendar.DATE, daysUntilCreated);
		}
		
		else if (nt == 0) {		// nothing scheduled yet
		    if (calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE) + 2 > (dayTime.hour * 100 + dayTime.minute))
		    {
		        calendar.add(Calendar.DATE, 1);
		    }
		} 
		else {
		    if (nt > nowT) {
		        return nt - nowT;		
		    }

		    // show after specified time
		    calendar.add(Calendar.DATE, (int)(info.code));
		}
		
		calendar.set (Calendar.HOUR_OF_DAY, dayTime.hour);
		calendar.set (Calendar.MINUTE, dayTime.minute);
		calendar.set (Calendar.SECOND, 0);
		calendar.set (Calendar.MILLISECOND, 0);

		// Callers treat -1 as a reason to set no alarm.
		if (calendar.getTime().getTime() > info.expiryDate.getTime()) {
			return -1;
		}
		
        return calendar.getTime().getTime() - System.currentTimeMillis();
        
    }

    @Override
    public IBinder onBind (Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
    }
}
