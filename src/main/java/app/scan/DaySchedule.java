/*
 * Holds one weekday's allowed time ranges, daily limit, ad hoc time and enabled flag, and
 * validates each value on construction. Range lists from parseRanges or setRanges are sorted by
 * start time with RangeComparator and then checked by validateRanges. That check rejects any range
 * that starts at or before the previous range's end. The day must be a Calendar weekday constant,
 * and the limit and ad hoc time must each lie from 0 to 86400000 inclusive.
 */
package app.scan;

import com.telteno.applicationcontrol.InvalidParameterException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * Time ranges, daily limit and ad hoc time of one day of the week.
 * Times are in milliseconds.
 */
public final class DaySchedule {
    /**
     * Public and writable, so a direct assignment here bypasses the 0 to 86400000 check in
     * setDailyLimit.
     */
    public int dailyLimit;
    /**
     * Not null after construction, because setRanges stores an empty list when given null.
     */
    public ArrayList<TimeRange> ranges;
    public boolean enabled;
    public int adHocTime;
    
    int dayOfWeek;

    public DaySchedule(int day) throws InvalidParameterException {
        // 86400000 ms is one day
        this(day, null, 86400000, false, 0);
    }

    /**
     * parseRanges(null) returns null, so this builds an enabled schedule with an empty range list
     * and the given limit.
     */
    public DaySchedule(int day, int dailyLimit) throws InvalidParameterException {
        this(day, parseRanges(null), dailyLimit, true, 0);
    }

    public DaySchedule(int day, ArrayList<TimeRange> ranges, int dailyLimit, boolean enabled, int adHocTime) throws InvalidParameterException {
        boolean cond = false;
        
        // Accepts only Calendar.SUNDAY through Calendar.SATURDAY; any other value throws before
        // ranges, limit or ad hoc time are set.
        if (day == Calendar.MONDAY || day == Calendar.TUESDAY || day == Calendar.WEDNESDAY
                || day == Calendar.THURSDAY || day == Calendar.FRIDAY || day == Calendar.SATURDAY
                || day == Calendar.SUNDAY) {
            cond = true;
        }
        
        if (cond) {
            this.dayOfWeek = day;
        } else {
            throw new InvalidParameterException("Invalid parameter: Day");
        }
        
        setRanges(ranges);
        setDailyLimit(dailyLimit);
        this.enabled = enabled;
        
        boolean cond2 = false;
        
        if (adHocTime >= 0 && adHocTime <= 86400000) {
            cond2 = true;
        }
        if (cond2) {
            this.adHocTime = adHocTime;
        } else {
            throw new InvalidParameterException("Invalid parameter: AdHocTime");
        }
    }

    /**
     * Parses comma-separated "from-to" ranges of four-character times.
     * @param timeLimits String to parse
     * @return sorted ranges, or null if timeLimits is null
     */
    public static ArrayList<TimeRange> parseRanges(String timeLimits) throws InvalidParameterException {
        if (timeLimits == null) {
            return null;
        }
        ArrayList<TimeRange> timeRanges = new ArrayList<TimeRange>();
        // Example: "0800-1200, 1300-1700" splits into two pieces, trim removes the space, and each
        // side must then be exactly four characters long. An empty string yields one empty piece,
        // which fails the two-part check.
        String[] ranges = timeLimits.split(",");
        for (String rangeStr : ranges) {
            String[] fromTo = rangeStr.split("-");
            if (fromTo.length != 2) {
                throw new InvalidParameterException("Invalid parameter:" + rangeStr);
            }
            String fromStr = fromTo[0].trim();
            String toStr = fromTo[1].trim();
            if (fromStr.length() != 4 || toStr.length() != 4) {
                throw new InvalidParameterException("Invalid parameter:" + rangeStr);
            }
            int from = TimeRange.parseTime(fromStr);
            int to = TimeRange.parseTime(toStr);
            TimeRange timeRange = new TimeRange(from, to);
            timeRanges.add(timeRange);
        }
        // RangeComparator is an inner class and needs an enclosing instance. The one-argument
        // constructor is used because it passes null ranges and so does not call back into
        // parseRanges.
        DaySchedule day = new DaySchedule(Calendar.MONDAY); // dayOfWeek is ignored
        Collections.sort(timeRanges, day.new RangeComparator());
        DaySchedule.validateRanges(timeRanges);
        return timeRanges;
    }

    public final void setRanges(ArrayList<TimeRange> ranges) throws InvalidParameterException {
        if (ranges != null) {
            // Sorts the caller's list in place and keeps that same list, so later changes the
            // caller makes to it show up in this schedule.
            Collections.sort(ranges, new RangeComparator());
            validateRanges(ranges);
            this.ranges = ranges;
        } else {
            this.ranges = new ArrayList<TimeRange>();
        }
    }
    
    public final void setDailyLimit(int dailyLimit) throws InvalidParameterException {
        boolean cond = false;
        
        if (dailyLimit >= 0 && dailyLimit <= 86400000) {
            cond = true;
        }
        
        if (cond) {
            this.dailyLimit = dailyLimit;
        } else {
            throw new InvalidParameterException("Invalid parameter: DailyLimit");
        }
    }
    
    /**
     * Checks that ranges are ordered and do not overlap.
     * @param ranges ArrayList of ranges.
     */
    private static void validateRanges(ArrayList<TimeRange> ranges) throws InvalidParameterException {
        int previousEnd = -1;
        int previousStart = -1;

        for (TimeRange range : ranges) {
            int startMinutes = range.startTime;
            int endMinutes = range.endTime;
            if (previousStart > startMinutes) {
                throw new InvalidParameterException("TimeLimits are not sorted");
            } else if (previousStart == startMinutes) {
                throw new InvalidParameterException("Overlapping timelimits");
            } else if (previousEnd >= startMinutes) {
                throw new InvalidParameterException("Overlapping timelimits");
            }
            previousStart = startMinutes;
            previousEnd = endMinutes;
        }
    }
    
    
    /**
     * Sort ranges in order of the start time.
     */
    final class RangeComparator implements Comparator {
        @Override
        public final int compare(Object firstRange, Object secondRange) {
            TimeRange range1 = (TimeRange)firstRange;
            TimeRange range2 = (TimeRange)secondRange;
            // Orders by start time only; elements that are not TimeRange fail the casts with
            // ClassCastException.
            return Integer.valueOf(range1.startTime).compareTo(Integer.valueOf(range2.startTime));
        }
    }
}
