/*
 * Static date helpers that use the default time zone and locale. Day comparisons go through
 * Calendar fields. Clock times round-trip as "HH:mm" between parseClockTime and formatClockTime,
 * and formatClockTimeForDisplay reuses the parser. The clock offsets combine so that
 * bootTimeOffset plus a later elapsedRealtime reading gives real time.
 */
package app.scan;

import android.content.Context;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.text.format.Time;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time helpers: calendar days, the "HH:mm" clock times kept in the settings, and the
 * offsets between the system clock, the boot clock and real (network) time.
 */
public final class DateTimeUtils {

    /**
     * Compares year and day of year in the default time zone, so two instants a minute apart
     * across local midnight are on different days.
     */
    public static boolean isSameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Calendar days from the first date to the second; the time of day does not count.
     */
    public static long daysBetween(Calendar from, Calendar to) {
        // Both ends are cloned and set to midnight, so only the dates count: 23:59 on one day to
        // 00:01 on the next gives 1. The result is negative when to is before from.
        long millis = startOfDay(to).getTimeInMillis() - startOfDay(from).getTimeInMillis();
        // rounding absorbs a daylight saving hour
        return Math.round(millis / 86400000.0);
    }

    private static Calendar startOfDay(Calendar calendar) {
        Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    /**
     * Offset that turns SystemClock.elapsedRealtime() into real time, given the stored offset of
     * the system clock to real time (see systemTimeOffset).
     */
    public static long bootTimeOffset(Context context, long systemToRealOffset) {
        // Real time now is currentTimeMillis plus the offset, and subtracting elapsedRealtime
        // gives a constant to add to later readings; e.g. real time 1,000,000 ms with
        // elapsedRealtime 400,000 gives 600,000.
        return System.currentTimeMillis() + systemToRealOffset - SystemClock.elapsedRealtime();
    }

    /**
     * How far the system clock is behind the given real time, in milliseconds.
     */
    public static long systemTimeOffset(long realTimeMillis) {
        // Positive when the system clock is slow; e.g. real time 10,000 against a system time of
        // 9,000 gives 1,000.
        return realTimeMillis - System.currentTimeMillis();
    }

    /**
     * Weekday names of the default locale, Sunday first, so index Calendar.SUNDAY - 1 is Sunday.
     */
    public static String[] getDayNames() {
        String[] weekdays = DateFormatSymbols.getInstance().getWeekdays();
        // getWeekdays is indexed by the Calendar constants, with SUNDAY = 1, so copying from
        // SUNDAY up to SATURDAY + 1 (end exclusive) keeps the seven named entries and drops index
        // 0.
        return Arrays.copyOfRange(weekdays, Calendar.SUNDAY, Calendar.SATURDAY + 1);
    }

    /**
     * Parses "HH:mm"; null when the text is not such a time.
     */
    public static Time parseClockTime(String text) {
        Date date = parseDate(text, "HH:mm");
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        Time time = new Time();
        time.hour = calendar.get(Calendar.HOUR_OF_DAY);
        time.minute = calendar.get(Calendar.MINUTE);
        return time;
    }

    /**
     * "HH:mm", the form parseClockTime reads.
     */
    public static String formatClockTime(int hourOfDay, int minute) {
        // Locale.US keeps ASCII digits, so the output is always text that parseDate's Locale.US
        // parser accepts, even in locales with other numerals.
        return String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
    }

    /**
     * An "HH:mm" time in the user's 12/24-hour format; text that is no such time is returned as
     * it is.
     */
    public static String formatClockTimeForDisplay(String text, Context context) {
        Time time = parseClockTime(text);
        if (time == null) {
            return text;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, time.hour);
        calendar.set(Calendar.MINUTE, time.minute);
        return DateFormat.getTimeFormat(context).format(calendar.getTime());
    }

    /**
     * Strict parse with the given SimpleDateFormat pattern; null for null, empty or unparsable
     * text.
     */
    public static Date parseDate(String text, String pattern) {
        if (text == null || text.length() == 0) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Non-lenient, so out-of-range fields fail instead of rolling over; e.g. "24:61" is
        // rejected rather than turned into 01:01 of the next day.
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
