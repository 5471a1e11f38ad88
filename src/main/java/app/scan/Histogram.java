package app.scan;

/**
 * Eight bucket counters, all starting at zero.
 */
public final class Histogram {
    public long bucket1;
    public long bucket2;
    public long bucket3;
    public long bucket4;
    public long bucket5;
    public long bucket6;
    public long bucket7;
    public long bucket8;
}
