/*
 * Checks DaySchedule.parseRanges without Android. The test confirms that "HHMM-HHMM" ranges, given
 * in any order, come back sorted as seconds since midnight, and that malformed or overlapping
 * ranges throw InvalidParameterException.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.telteno.applicationcontrol.InvalidParameterException;

import java.util.ArrayList;

import org.junit.Test;

/** Plain JUnit: the day-schedule rules touch no Android API. */
public class DayScheduleTest {

    @Test
    public void parsesRangesIntoSortedSeconds() throws Exception {
        // The ranges are given afternoon first, so the assertions below prove the result is sorted
        // by start time.
        ArrayList<TimeRange> ranges = DaySchedule.parseRanges("1300-2400, 0830-1200");

        assertEquals(2, ranges.size());
        // 0830 becomes 8×3600 + 30×60 = 30600 seconds.
        assertEquals(8 * 3600 + 30 * 60, ranges.get(0).startTime);
        assertEquals(12 * 3600, ranges.get(0).endTime);
        assertEquals(13 * 3600, ranges.get(1).startTime);
        // 2400 is accepted as an end and becomes 86400, the full day.
        assertEquals(86400, ranges.get(1).endTime);
    }

    /** End before start, overlapping ranges, 60 minutes and a time past 24:00 are all refused. */
    @Test
    public void rejectsBadRanges() {
        for (String bad : new String[] {"1200-0800", "0800-1200, 1100-1300", "0860-0900", "2300-2430"}) {
            try {
                DaySchedule.parseRanges(bad);
                // fail throws an AssertionError, which the catch below does not catch, so an
                // accepted value fails the test.
                fail("accepted " + bad);
            } catch (InvalidParameterException expected) {
            }
        }
    }
}
