/*
 * An immutable holder that CacheDatabase.findEntry fills from one row of t1, with action taken
 * from c2 and expiry from c3.
 */
package app.scan;

/**
 * One row of the URL reputation cache: the normalized URL key, the rule action found for it and
 * its expiry in wall-clock ms (0 never expires).
 */
public final class CacheEntry {
    public final String key;
    public final int action;
    public final long expiry;

    public CacheEntry(String key, int action, long expiry) {
        this.key = key;
        this.action = action;
        this.expiry = expiry;
    }
}
