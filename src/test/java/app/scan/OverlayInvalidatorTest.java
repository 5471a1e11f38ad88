/*
 * Checks OverlayInvalidator.secondsUntil with a fixed now and an HTTP date string. A future date
 * gives the whole seconds until it, while a past date or an unparseable value gives 0 and never a
 * negative number.
 */
package app.scan;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

/** Plain JUnit: the cache lifetime ScanWorker takes from a reply's Expires header. */
public class OverlayInvalidatorTest {

    @Test
    public void expiresHeaderGivesSecondsFromNow() {
        // Uses the HTTP date pattern with English day and month names and GMT, matching an Expires
        // header.
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date now = new Date(1_700_000_000_000L);

        // One hour ahead, 3,600,000 ms, becomes 3600 seconds.
        assertEquals(3600L, OverlayInvalidator.secondsUntil(now, http.format(new Date(now.getTime() + 3_600_000L))));
        // A date already past, or a value that is not a GMT date, caches nothing.
        assertEquals(0L, OverlayInvalidator.secondsUntil(now, http.format(new Date(now.getTime() - 60_000L))));
        assertEquals(0L, OverlayInvalidator.secondsUntil(now, "0"));
    }
}
