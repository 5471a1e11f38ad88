/*
 * Public counters for scan outcomes, grouped with a Histogram that is created along with each
 * instance.
 */
package app.scan;

public final class ScanCounts {
    public long cancelled;
    public long scanReturnedError;
    public long expired;
    public long cantConnect;
    public long serverNotTrusted;
    public long noContent;
    public long readTimeout;
    public long malformedReply;
    public long unexpectedClose;
    public Histogram histogram = new Histogram();
}
