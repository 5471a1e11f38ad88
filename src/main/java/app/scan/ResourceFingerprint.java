/*
 * Reads the whole entry into memory and picks a starting block size from its length. Each byte
 * feeds a rolling hash over the last seven bytes: where it hits a trigger value, a character from
 * a running per-piece hash ends one piece of the signature. One signature uses the block size and
 * one uses double it. When the first signature comes out too short, the block size is halved and
 * the data hashed again.
 */
package app.scan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Fuzzy (ssdeep-style, context triggered piecewise) hash of an archive entry, so the scan cloud
 * can match resource tables that differ in a few bytes. The result reads
 * "blocksize:signature:signature of double blocksize".
 */
public final class ResourceFingerprint {
    private static final String B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final int WINDOW = 7;
    private static final int HASH_INIT = 0x28021967;
    private static final int HASH_PRIME = 0x01000193;

    public static String computeFingerprint(ZipFile archive, ZipEntry entry) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = archive.getInputStream(entry);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        byte[] data = out.toByteArray();
        int blockSize = 3;
        // Doubles until 64 blocks cover the data. For example, 1000 bytes go 3, 6, 12, 24 and stop
        // at 24, since 24*64 = 1536.
        while (blockSize * 64L < data.length) {
            blockSize *= 2;
        }
        while (true) {
            StringBuilder sig1 = new StringBuilder();
            StringBuilder sig2 = new StringBuilder();
            int[] window = new int[WINDOW];
            int h1 = 0, h2 = 0, h3 = 0, pos = 0;
            int block1 = HASH_INIT, block2 = HASH_INIT;
            for (byte b : data) {
                int c = b & 0xff;
                // h1 is the sum of the last seven bytes, h2 a sum weighted toward recent bytes,
                // and h3 a shift-xor mix. Together they depend only on a short window, so the same
                // content triggers at the same spots wherever it sits.
                h2 = h2 - h1 + WINDOW * c;
                h1 = h1 + c - window[pos % WINDOW];
                window[pos % WINDOW] = c;
                pos++;
                h3 = (h3 << 5) ^ c;
                long roll = (h1 + h2 + h3) & 0xffffffffL;
                // Both piece hashes multiply and xor every byte in, and each is reset only at its
                // own trigger.
                block1 = (block1 * HASH_PRIME) ^ c;
                block2 = (block2 * HASH_PRIME) ^ c;
                // A trigger fires when the rolling value mod the block size is blockSize - 1. sig1
                // stops growing at 63 characters, leaving room for the final one.
                if (roll % blockSize == blockSize - 1 && sig1.length() < 63) {
                    sig1.append(B64.charAt(block1 & 63));
                    block1 = HASH_INIT;
                }
                // Uses twice the block size, so triggers are about half as frequent. sig2 is
                // capped at 31 characters.
                if (roll % (2L * blockSize) == 2L * blockSize - 1 && sig2.length() < 31) {
                    sig2.append(B64.charAt(block2 & 63));
                    block2 = HASH_INIT;
                }
            }
            // Too few trigger points for this block size: try again with half of it.
            if (sig1.length() < 32 && blockSize > 3) {
                blockSize /= 2;
                continue;
            }
            // The last character covers the bytes after the final trigger. Empty data gives one
            // character from the untouched start value in each signature, with block size 3.
            sig1.append(B64.charAt(block1 & 63));
            sig2.append(B64.charAt(block2 & 63));
            return blockSize + ":" + sig1 + ":" + sig2;
        }
    }
}
