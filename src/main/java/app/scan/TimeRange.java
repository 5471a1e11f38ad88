/*
 * Validates and formats daily time windows held as seconds since midnight. parseTime turns "HHMM"
 * text into seconds, the constructor checks a start/end pair, and format renders a pair through
 * the device's time format. The inclusive upper bound 86400 lets a range reach the end of the day,
 * so new TimeRange(0, 86400) covers a whole day.
 */
package app.scan;

import android.content.Context;
import android.text.format.DateFormat;

import com.telteno.applicationcontrol.InvalidParameterException;

import java.util.Calendar;

/**
 * One time range of a day, in seconds since midnight. Both ends are inclusive, and 86400 (24:00)
 * is the latest end.
 */
public final class TimeRange {
    public final int startTime;
    public final int endTime;

    /**
     * Throws when a bound lies outside 0..86400 or the range ends before it starts.
     */
    public TimeRange(int startTime, int endTime) throws InvalidParameterException {
        // A zero-length range such as 3600-3600 is accepted, since only start > end is rejected.
        if (startTime < 0 || endTime > 86400 || startTime > endTime) {
            throw new InvalidParameterException("Invalid parameter: TimeRange " + startTime + "-" + endTime);
        }
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Parses "HHMM" into seconds since midnight: "0830" gives 30600, "2400" gives 86400. Anything
     * but four digits, minutes over 59 or a time past 24:00 throws.
     */
    public static int parseTime(String time) throws InvalidParameterException {
        if (time == null || time.length() != 4) {
            throw new InvalidParameterException("Invalid parameter: " + time);
        }
        // Checking every char first keeps signs out: "+830" would otherwise pass, because
        // Integer.parseInt("+8") gives 8.
        for (int i = 0; i < 4; i++) {
            if (time.charAt(i) < '0' || time.charAt(i) > '9') {
                throw new InvalidParameterException("Invalid parameter: " + time);
            }
        }
        int hours = Integer.parseInt(time.substring(0, 2));
        int minutes = Integer.parseInt(time.substring(2));
        // For "2400", hours 24 and minutes 0 pass and give 86400; "2401" fails on the hours == 24
        // rule, and "1260" fails on minutes.
        if (minutes > 59 || hours > 24 || (hours == 24 && minutes != 0)) {
            throw new InvalidParameterException("Invalid parameter: " + time);
        }
        return hours * 3600 + minutes * 60;
    }

    /**
     * "start - end" in the user's 12/24-hour time format.
     */
    public static String format(Context context, int startTime, int endTime) {
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
        return timeFormat.format(timeOfDay(startTime)) + " - " + timeFormat.format(timeOfDay(endTime));
    }

    private static java.util.Date timeOfDay(int seconds) {
        Calendar calendar = Calendar.getInstance();
        // Only hour, minute and second are set, so the date is today and milliseconds keep their
        // current value. For 86400, HOUR_OF_DAY becomes 24, which the default lenient Calendar
        // rolls to 00:00 of the next day, so it formats as midnight.
        calendar.set(Calendar.HOUR_OF_DAY, seconds / 3600);
        calendar.set(Calendar.MINUTE, seconds % 3600 / 60);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime();
    }
}
