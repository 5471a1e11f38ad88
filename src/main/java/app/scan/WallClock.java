package app.scan;

/**
 * A simple {@link Clock} which wraps {@link System#currentTimeMillis()}.
 */
public final class WallClock implements Clock {

    /**
     * Can jump when the system clock is reset, so don't measure intervals with it.
     */
    @Override
    public final long now() {
        return System.currentTimeMillis();
    }
}
