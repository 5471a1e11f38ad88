package app.scan;

/**
 * Hash state starting at 1 with the multiplier 31.
 */
public final class HashBuilder {
    /**
     * Static and not final, so a new value applies everywhere.
     */
    public static int HASH_PRIME = 31;
    public int result = 1;
}
