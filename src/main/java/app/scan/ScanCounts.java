package app.scan;

/**
 * Nine counters plus a histogram created with the object.
 */
public final class ScanCounts {
    public long count1;
    public long count2;
    public long count3;
    public long count4;
    public long count5;
    public long count6;
    public long count7;
    public long count8;
    public long count9;
    public Histogram histogram = new Histogram();
}
