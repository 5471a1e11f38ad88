/*
 * Encodes bytes to standard Base64 text with '=' padding, and decodes text in which '@' stands for
 * '+'. decodeToBytes checks and translates the input. The private decodeBytes then strips the
 * trailing padding and maps each character to its 6-bit value. It skips whitespace and packs
 * groups of four values into up to three bytes. Invalid characters and misplaced padding end in
 * IllegalArgumentException, never in a partial result.
 */
package app.scan;

public final class Base64Codec {

    /**
     * The index of each character is its 6-bit value. Encoding looks values up here, while
     * decoding computes the same mapping from character ranges.
     */
    private static final byte[] ALPHABET = { 'A', 'B', 'C', 'D', 'E', 'F',
            'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
            'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f',
            'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's',
            't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', '+', '/' };

    /**
     * The encoded input uses '@' in place of the '+' character; a '+' in the input is rejected.
     */
    public static String decodeToString(String base64String) {
        // A null input gives null rather than an exception.
        byte[] b = decodeToBytes(base64String);
        // The bytes become a String in the platform default charset.
        return b == null ? null : new String(b);
    }

    public static byte[] decodeToBytes(String base64String) {
        byte[] result;

        if (base64String == null) {
            return null;
        }
        // This check must run before '@' is replaced, or every '@' would be rejected too.
        if (base64String.contains("+")) {
            throw new IllegalArgumentException("Invalid Base64 encoded character");
        }
        // getBytes also uses the default charset; the decoder then sees standard '+' characters.
        result = base64String.replace('@', '+').getBytes();
        result = Base64Codec.decodeBytes(result);
        return result;
    }

    public static String encodeToString(byte[] b) {
        int padBy;
        byte src[] = b;

        // Empty input yields null, not an empty string.
        if (src == null || src.length == 0) {
            return null;
        }
        int ls = src.length;
        // Example: 4 input bytes give padBy 2 and dl 8. The last group is zero-filled, and its
        // final two characters are overwritten with '='.
        padBy = ls % 3 != 0 ? 3 - ls % 3 : 0;
        // Example: 5 input bytes give padBy 1 and dl 8, so the second group ends in one '='.
        int dl = ((ls + padBy) / 3) << 2;
        byte[] dst = new byte[dl];

        // Encode 3 src bytes into 4 bytes of our esoteric Base64 encoding
        // scheme
        if (dl > 0) {
            byte[] chunk = new byte[4];

            int d = 0;
            int e = 0;
            // Each pass reads up to three bytes but always writes four characters, so e ends
            // exactly at dl.
            while (d < ls) {
                int s = ls - d;
                // t collects up to 24 bits, with missing bytes left as zero. chunk[3] holds the
                // top 6 bits and is written first.
                int t = src[d++] & 0xFF;
                t <<= 8;

                if (s > 1) {
                    t += src[d++] & 0xFF;
                }
                t <<= 8;

                if (s > 2) {
                    t += src[d++] & 0xFF;
                }

                // Example: bytes 0xFF, 0x00, 0x00 give t = 0xFF0000. That yields chunk[3] = 63
                // ('/'), chunk[2] = 48 ('w') and the last two 0 ('A').
                chunk[3] = (byte) (t >>> 18 & 0x3F);
                chunk[2] = (byte) (t >>> 12 & 0x3F);
                chunk[1] = (byte) (t >>> 6 & 0x3F);
                chunk[0] = (byte) (t & 0x3F);

                dst[e++] = ALPHABET[chunk[3]];
                dst[e++] = ALPHABET[chunk[2]];
                dst[e++] = ALPHABET[chunk[1]];
                dst[e++] = ALPHABET[chunk[0]];
            }
            if (padBy == 2) {
                dst[dl - 1] = (byte) '=';
                dst[dl - 2] = (byte) '=';
            } else if (padBy == 1) {
                dst[dl - 1] = (byte) '=';
            }
        }

        // The output holds only alphabet characters and '='.
        return new String(dst);
    }

    private static byte[] decodeBytes(byte[] src) {
        int buf;
        byte inChar;
        int ls;

        if (src == null) {
            return null;
        }

        // Check padding bytes
        ls = src.length;
        int k = 0;
        // At most two trailing '=' are stripped before decoding; any other '=' is rejected in the
        // loop below.
        while ((ls - k) > 0 && src[ls - k - 1] == '=') {
            k++;
        }
        // Example: three trailing '=' characters are rejected here, before any decoding.
        if (k > 2) {
            throw new IllegalArgumentException("Padding bytes size exceeds the "
                    + "maximum of 2 bytes");
        }
        // trailing padding is not decoded
        ls -= k;

        // Calc size of buffer
        int sl = (ls * 3) / 4;
        // Capacity is 3 bytes per 4 characters of the stripped length, e.g. "QUI=" leaves 3
        // characters and 2 bytes. Skipped whitespace is counted too, so the result is trimmed to d
        // at the end.
        byte dst[] = new byte[sl];

        int d = 0;
        // Decode 4 bytes of our esoteric Base64 encoding scheme into
        // 3 bytes
        if (sl > 0) {
            byte[] chunk = new byte[4];
            int s = 0;
            while (s < ls) {
                int i = 0;
                // Gathers up to four non-whitespace values. Whitespace uses up input but no slot,
                // so one group can span whitespace.
                while ((i < 4) && (s < ls)) {
                    buf = -1;
                    inChar = src[s++];
                    if (inChar >= 'A' && inChar <= 'Z') {
                        buf = inChar - 'A';
                    } else if (inChar >= 'a' && inChar <= 'z') {
                        buf = inChar - 'a' + 26;
                    } else if (inChar >= '0' && inChar <= '9') {
                        buf = inChar - '0' + 52;
                    } else if (inChar == '+') {
                        buf = 62;
                    } else if (inChar == '/') {
                        buf = 63;
                    } else if (inChar == '=') {
                        // 65 marks an '=' left after the trailing ones were stripped. Example:
                        // "QQ==QQ" hits '=' in the middle and throws.
                        buf = 65;
                    } else if ((inChar >= 9 && inChar <= 13) || inChar == 32 || inChar == 26) {
                        // Tab through carriage return, space and character 26 are skipped and take
                        // no chunk slot.
                        buf = -2;
                    }

                    // Bytes outside the recognised set, including any non-ASCII byte, are
                    // rejected. A '@' never reaches this point, because it was already replaced.
                    if (buf == -1) {
                        throw new IllegalArgumentException("Invalid Base64 encoded character");
                    }
                    if (buf == 65) {
                        throw new IllegalArgumentException(
                                "Padding character present before end of the encoded data");
                    }
                    if (buf != -2) {
                        chunk[i++] = (byte) buf;
                    }
                }

                // A lone leftover character carries fewer than 8 bits and decodes to nothing.
                if (i <= 1 || i > 4) {
                    continue;
                }
                byte c0, c1, c2, c3;
                // Four values make 24 bits and three bytes, three values make two bytes, and two
                // values make one byte; the extra low bits are discarded.
                switch (i) {
                    case 4:
                        c0 = chunk[0];
                        c1 = chunk[1];
                        c2 = chunk[2];
                        c3 = chunk[3];

                        // The first byte is all 6 bits of c0 followed by the top 2 bits of c1.
                        dst[d++] = (byte) (c0 << 2 | (c1 & 0x30) >>> 4);
                        // d < sl stops a group shortened by padding from writing past the buffer.
                        if (d < sl) {
                            dst[d++] = (byte) ((c1 & 0xF) << 4 | (c2 & 0x3C) >>> 2);
                        }
                        if (d < sl) {
                            dst[d++] = (byte) ((c2 & 0x3) << 6 | c3 & 0x3F);
                        }
                        break;
                    case 3:
                        c0 = chunk[0];
                        c1 = chunk[1];
                        c2 = chunk[2];

                        dst[d++] = (byte) (c0 << 2 | (c1 & 0x30) >>> 4);
                        if (d < sl) {
                            dst[d++] = (byte) ((c1 & 0xF) << 4 | (c2 & 0x3C) >>> 2);
                        }
                        break;
                    case 2:
                        c0 = chunk[0];
                        c1 = chunk[1];

                        dst[d++] = (byte) (c0 << 2 | (c1 & 0x30) >>> 4);
                        break;
                }
            }
        }

        // trim to the decoded length
        byte[] c = new byte[d];
        System.arraycopy(dst, 0, c, 0, d);

        return c;
    }
}
