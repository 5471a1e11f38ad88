/*
 * One public counter per tracked return code. The class itself has no logic; which counter a code
 * goes into is decided where the fields are increased.
 */
package app.scan;

/**
 * Counts of the HTTP return codes of scan queries. 5xx codes other than 503 share one counter,
 * and any other code is counted as unknown.
 */
public final class ReturnCodeCounts {
    public long code100;
    public long code200;
    public long code202;
    public long code204;
    public long code399;
    public long code400;
    public long code401;
    public long code408;
    public long code413;
    public long code429;
    public long code503;
    public long code5xx;
    public long unknown;
}
