/*
 * Wraps bytes that are either encoded from a string as UTF-8 or cloned from a caller's array, so
 * later changes to that array don't reach it.
 */
package app.scan;

import java.nio.charset.StandardCharsets;

/**
 * Immutable bytes of one length-delimited field for ReportEncoder.
 */
public final class ByteData {
    public final byte[] bytes;

    private ByteData(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteData copyFromUtf8(String text) {
        return new ByteData(text.getBytes(StandardCharsets.UTF_8));
    }

    public static ByteData copyFrom(byte[] bytes) {
        return new ByteData(bytes.clone());
    }
}
