package app.scan;

import com.google.android.datatransport.runtime.time.Clock;

/**
 * A simple {@link Clock} which wraps {@link System#currentTimeMillis()}.
 */
public final class WallClock implements Clock {

    /**
     * Can jump when the system clock is reset, so don't measure intervals with it.
     */
    @Override
    public final long getTime() {
        return System.currentTimeMillis();
    }
}
