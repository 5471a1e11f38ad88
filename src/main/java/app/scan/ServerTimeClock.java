/*
 * Gives a Calendar for the current time, taken from timeOffset once it is set and otherwise from
 * NtpTimeClock.
 */
package app.scan;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;

public final class ServerTimeClock
{
    private static final ServerTimeClock instance = new ServerTimeClock();
    /**
     * -1000 marks unset; getCalendar reads any other value as milliseconds since the epoch.
     */
    public volatile long timeOffset = -1000L;

    private ServerTimeClock()
    {
    }

    public static ServerTimeClock getInstance()
    {
        return instance;
    }

    public static boolean isTimeSynced(Context context)
    {
        // Reports only NtpTimeClock's sync state; timeOffset plays no part.
        return NtpTimeClock.getInstance(context).isSynced();
    }

    public static Calendar getCalendar(Context context)
    {
        Date date;
        ServerTimeClock ntpTimeClock = instance;
        if (ntpTimeClock.timeOffset != -1000L)
        {
            date = new Date(ntpTimeClock.timeOffset);
        }
        else
        {
            NtpTimeClock ntpTimeClock1 = NtpTimeClock.getInstance(context);
            date = ntpTimeClock1.getCurrentDate();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date.getTime());
        return calendar;
    }
}
