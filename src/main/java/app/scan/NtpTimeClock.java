/*
 * Supplies the current time, based either on a synced date or on a stored offset added to time
 * since boot. getInstance builds the singleton once, loading the saved offset from settings and
 * converting it through DateTimeUtils.bootTimeOffset. getCurrentDate uses lastSyncDate and
 * syncElapsedTime once both are filled in. Until then it requests an NTP sync through
 * GenericService and falls back to the offset.
 */
package app.scan;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.telteno.core.GenericService;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.Date;

public final class NtpTimeClock
{
    private static NtpTimeClock instance;
    public static Context appContext;
    public static long offsetMillis;

    public long syncElapsedTime = 0L;
    public Date lastSyncDate = null;

    private NtpTimeClock(Context context) {
        appContext = context;
    }

    public static synchronized NtpTimeClock getInstance(Context paramContext)
    {
        synchronized (NtpTimeClock.class)
        {
            if (instance != null) {
                return instance;
            }
            // Only the first caller's context is kept; contexts passed in later calls are ignored.
            instance = new NtpTimeClock(paramContext);
            ApplicationSettings localApplicationSettings = ApplicationSettings.isBatchEditing();
            ApplicationSettings.Key localKey = ApplicationSettings.Key.CURRENT_SYSTEM_TIME_OFFSET_TO_REAL_TIME;
            long l = localApplicationSettings.getLong(localKey);
            offsetMillis = DateTimeUtils.bootTimeOffset(appContext, l);
        }
        return instance;
    }

    final void requestNtpTimeIfNeeded()
    {
        // No sync is queued unless NetworkState.checkAvailability returns 1 for this context.
        if (NetworkState.checkAvailability(appContext, 105) != 1) {
            return;
        }
        boolean isSynced = isSynced();
        if (isSynced != true)
        {
            Intent intentRequestNTPTime = new Intent(appContext, GenericService.class);
            intentRequestNTPTime.setAction("get_ntp_time");
            GenericService.enqueueNtpSync(appContext, intentRequestNTPTime);
        }
    }

    public final Date getCurrentDate()
    {
        Date localDate1;
        synchronized (this)
        {
            if (this.lastSyncDate == null)
            {
                requestNtpTimeIfNeeded();
                localDate1 = new Date();
                // elapsedRealtime counts from boot and ignores wall-clock changes, so adding the
                // boot offset gives the estimated real time.
                long elapsedTime = SystemClock.elapsedRealtime();
                long timeOffset = getOffsetMillis();
                localDate1.setTime(elapsedTime + timeOffset);
            }
            else
            {
                long elapsedTime = SystemClock.elapsedRealtime();
                // Time since the sync is measured on the boot clock: a sync at elapsed 1,000,000
                // read at 1,060,000 gives lastSyncDate plus 60,000 ms.
                long  elapsed = elapsedTime - this.syncElapsedTime;
                Date lastDate = this.lastSyncDate;
                long time = lastDate.getTime();
                long timeOffset = time + elapsed;
                localDate1 = new Date(timeOffset);
            }
        }
        return localDate1;
    }

    final synchronized boolean isSynced()
    {
        boolean bool;
        Date date = lastSyncDate;
        if (date != null) {
                bool = true;
        }
        else {
                bool = false;
        }
        return bool;
    }

    public final synchronized long getOffsetMillis()
    {
        return offsetMillis;
    }

    /**
     * A null date throws here, since before() is called on it.
     */
    public static boolean isValidDate(Date paramDate)
    {
        // dates before this fixed cut-off are rejected
        long l = 1483221600000L;
        Date localDate = new Date(l);
        boolean bool = paramDate.before(localDate);
        return !bool;
    }
}
