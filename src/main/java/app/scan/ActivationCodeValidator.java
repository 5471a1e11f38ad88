package app.scan;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Checks activation codes, and as a StatusChecker limits retries to at most maxAttempts rounds,
 * with a growing sleep between them.
 */
public final class ActivationCodeValidator implements StatusChecker {
    private int attempts = 0;
    private int maxAttempts = 3;
    private long delayMillis = 500;
    private float backoffFactor = 10f;

    /**
     * A code is valid when its 12 symbols decode to 8 bytes whose last two bytes equal the check
     * bytes computed from the first six. Null, a wrong length or a symbol outside the alphabet
     * gives false, never an exception.
     */
    public static boolean isValid(String activationCode) {
        if (activationCode == null) return false;

        activationCode = normalize(activationCode);
        // Length is checked after normalizing, so "ABCD-EFGH-JKLM" (14 chars) passes as 12.
        if (activationCode.length() != 12) { // 'INVALID_LENGTH'
            return false;
        }
        // Check for forbidden characters
        Pattern non_alphanum = Pattern.compile("[^A-Za-z0-9]");
        if (non_alphanum.matcher(activationCode).find()) { // 'INVALID_CHARACTER'
            return false;
        }
        // OK up to this point we have an alphanumeric code

        // convert to binary bytes
        byte[] binary_code = decodeBase32(activationCode);

        // check for failure
        if (binary_code == null || binary_code.length < 8) {
            return false;
        }

        // Get expected check number from last 16 bits
        byte[] auth_bytes = new byte[2];
        // 12 symbols × 5 bits = 60 bits fill bytes 0–7 and leave the low 4 bits of byte 7 always
        // zero. The check bytes are bytes 6 and 7, and the checked data is bytes 0–5.
        System.arraycopy(binary_code, binary_code.length - auth_bytes.length, auth_bytes, 0, auth_bytes.length);

        // Compute the test number from the first 6 bytes of the activation code
        byte[] act_bytes = new byte[6];
        System.arraycopy(binary_code, 0, act_bytes, 0, act_bytes.length);
        byte[] test_bytes = computeCheckBytes(act_bytes);

        // check for failure
        if (test_bytes == null || test_bytes.length != 2) {
            return false;
        }

        if (!Arrays.equals(test_bytes, auth_bytes)) {
            return false;
        }
        return true;
    }

    /**
     * Converts the given activation code to uppercase
     *
     * @param activationCode activation code
     * @return normalized code
     */
    public static String normalize(final String activationCode) {
        // Null input yields "" rather than null.
        String normalizedCodes = "";
        if (activationCode != null) {
            // Dashes are removed first and the mapping runs after uppercasing, so "o", "q" and "i"
            // are also folded to 0, 0 and 1. None of I, O or Q is in the decoding alphabet.
            normalizedCodes = activationCode
                .replace("-", "")
                .toUpperCase(Locale.getDefault())
                .replace('O','0')
                .replace('Q','0')
                .replace('I','1');
        }
        return normalizedCodes;
    }

    public static String format(final String activationCode) {
        // Accepts only "XXXX-XXXX-XXXX" or twelve plain alphanumerics, and returns "" for anything
        // else, including null. Letters are not checked against the decoding alphabet here.
        if(activationCode != null && activationCode.matches("([0-9A-Za-z]{4}-[0-9A-Za-z]{4}-|[0-9A-Za-z]{8})[0-9A-Za-z]{4}")) {
            final int length = activationCode.length();
            StringBuilder retVal = new StringBuilder(activationCode);

            // Inserting at 4 and then at 9 allows for the first dash: "ABCD12345678" becomes
            // "ABCD-1234-5678". Input that already has dashes is returned unchanged.
            if (length == 12) {
                for (int i = 4; i < length; i += 5) {
                    retVal.insert(i, '-');
                }
            }
            return retVal.toString();
        }
        return "";
    }

    /**
     * Base32 decode
     *
     * @param encoded Base32 encoded activation code
     * @return binary array of size depending on code length, null if error occurred
     */
    private static byte[] decodeBase32(String encoded) {
        byte DecodeMask = (byte)0xFF;
        byte[] decoded = new byte[8];
        Arrays.fill(decoded, (byte)0x00);

        // Reads exactly 12 characters, so encoded must hold at least 12. The result is always 8
        // bytes, or null when a character is not in the alphabet (no I, N, O or Q).
        for (int i = 0; i < 12; i++) {
            char C = encoded.charAt(i);
            int p;
            p = "0123456789ABCDEFGHJKLMPRSTUVWXYZ".indexOf(C);
            if (p < 0) {
                decoded = null;
                break;
            }
            int bitPos = i * 5;
            // Each symbol is 5 bits packed big-endian from bit i*5. A negative offset means the
            // symbol straddles two bytes: for i = 1, bitPos 5 gives offset -2, so its top 3 bits
            // go into byte 0 and its low 2 bits into the top of byte 1 (offset 6).
            int bitOfs = 8 - (bitPos % 8) - 5;
            int pos = bitPos / 8;
            if (bitOfs < 0) {
                decoded[pos] |= (DecodeMask & p) >>> (-bitOfs);
                pos++;
                bitOfs += 8;
            }
            // The mask keeps only the low 8 bits of the shifted value before it is ORed in.
            decoded[pos] |= DecodeMask & ((DecodeMask & p) << bitOfs);
        }
        return decoded;
    }

    /**
     * The check bytes are the first two bytes of a SHA-1 over the 16-byte header followed by the
     * input, which is 22 bytes for six input bytes.
     */
    private static byte[] computeCheckBytes(byte[] input) {
        // Constant header used while computing check bytes (16 bytes); placeholder value
        final byte actCheckHeader[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

        // Compute the test number from the first 6 bytes of the activation code
        byte[] to_digest = new byte[actCheckHeader.length + input.length];
        System.arraycopy(actCheckHeader, 0, to_digest, 0, actCheckHeader.length);
        System.arraycopy(input, 0, to_digest, actCheckHeader.length, input.length);

        byte[] digest = DigestUtils.digest(DigestUtils.HashAlgorithm.SHA1, to_digest);
        byte[] result_bytes = null;

        // Any digest other than 20 bytes yields null, which isValid treats as invalid.
        if (digest != null && digest.length == 20) {
            byte mask = (byte)0xF0;
            // Clearing the low nibble matches the 4 bits that decoding always leaves zero in the
            // code's last byte, so 12 digest bits are compared.
            digest[1] &= mask;

            // duplicate useful bytes
            result_bytes = new byte[2];
            System.arraycopy(digest, 0, result_bytes, 0, result_bytes.length);
        }

        return result_bytes;
    }

    @Override
    public boolean isReady() {
        // True while mayRetry has counted fewer than maxAttempts rounds.
        return attempts == 0 || attempts < maxAttempts;
    }

    @Override
    public boolean mayRetry() {
        // The first call only counts. Later calls up to maxAttempts sleep and then multiply the
        // delay by backoffFactor, so the waits are 500 ms and then 5000 ms, after which false is
        // returned.
        if (attempts == 0) {
            attempts++;
            return true;
        } else if (attempts != 0 && attempts >= maxAttempts) {
            return false;
        } else {
            this.attempts++;
            try {
                Thread.sleep(this.delayMillis);
                // The long is multiplied as a float and narrowed back: 500 × 10 gives 5000.
                this.delayMillis *= this.backoffFactor;
            } catch (InterruptedException e) {
                // interrupted: go on without growing the delay
            }
            return true;
        }
    }
}
