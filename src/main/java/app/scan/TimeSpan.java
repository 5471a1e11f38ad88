/*
 * Holds a span as a public millisecond count and orders spans by that count.
 */
package app.scan;

/**
 * Helper class for easy time span counting.
 */
public final class TimeSpan implements Comparable {

    public long milliseconds;

    /**
     * The byte argument is ignored; 86399000 ms is 86399 s, which is 23 h 59 min 59 s, one second
     * short of a day.
     */
    public TimeSpan(byte param) {
        this.milliseconds = 86399000;
    }

    public TimeSpan() {
        this.milliseconds = 0;
    }

    public TimeSpan(long span) {
        this.milliseconds = span;
    }

    @Override
    public int compareTo(Object o) {
        // A non-TimeSpan argument throws ClassCastException and null throws NullPointerException;
        // comparing directly avoids the overflow that subtracting two longs and casting to int
        // could cause.
        final TimeSpan ts = ((TimeSpan) o);
        return this.milliseconds > ts.milliseconds ? 1 : (this.milliseconds < ts.milliseconds ? -1 : 0);
    }

    public String toString() {
        return "TimeSpan = " + Long.toString(this.milliseconds) + "milliseconds";
    }
}
