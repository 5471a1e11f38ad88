package app.scan;

import android.os.SystemClock;

import com.google.android.datatransport.runtime.time.Clock;

/**
 * A simple {@link Clock} which wraps {@link
 * android.os.SystemClock#elapsedRealtime()}.
 */
public final class ElapsedRealtimeClock implements Clock {

    /**
     * Monotonic and includes deep sleep, so it suits measuring intervals.
     */
    @Override
    public final long getTime() {
        return SystemClock.elapsedRealtime();
    }
}
