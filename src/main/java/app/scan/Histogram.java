/*
 * Plain holder of eight public counters, all starting at zero, with no logic of its own.
 */
package app.scan;

public final class Histogram {
    public long previewNoActionNoResult;
    public long finalNotJson;
    public long finalHasActionNoResult;
    public long previewEmpty;
    public long previewNotJson;
    public long finalNoResult;
    public long finalEmpty;
    public long finalHasActionHasResult;
}
