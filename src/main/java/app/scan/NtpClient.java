/*
 * Turns NTP timestamps read from a reply buffer into Java epoch milliseconds. An instance only
 * holds the clock that GenericService sets from the result.
 */
package app.scan;

/**
 * An NTP time query for an NtpTimeClock; GenericService sends the request and sets the clock from
 * the reply.
 */
public final class NtpClient {
    /** Seconds from the NTP epoch (1900) to the Java epoch (1970). */
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    public final NtpTimeClock timeClock;

    public NtpClient(NtpTimeClock timeClock) {
        this.timeClock = timeClock;
    }

    /**
     * The 64-bit NTP timestamp at offset (32 bits of seconds, 32 bits of fraction) as Java epoch
     * milliseconds.
     */
    public static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);
        // Example: seconds 2208988801 and fraction 0x80000000 give 1 * 1000 + 500 = 1001 ms. The
        // fraction times 1000 stays below 2^42, so the product cannot overflow a long.
        return (seconds - OFFSET_1900_TO_1970) * 1000L + fraction * 1000L / 0x100000000L;
    }

    private static long readUnsigned32(byte[] buffer, int offset) {
        // Masking with 0xFFL keeps each byte unsigned, so 0xFF reads as 255, not -1. The four
        // bytes are read big-endian, which needs offset + 3 inside the buffer.
        return ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16)
                | ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
    }
}
