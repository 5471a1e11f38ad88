/*
 * Builds activation codes in the test and checks that ActivationCodeValidator accepts them, with
 * or without formatting and in any case. It also checks that the validator rejects codes with a
 * wrong check symbol, a wrong length, a foreign character or null, and covers how format groups
 * symbols.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationCodeValidatorTest {
    /**
     * Thirty-two symbols, so each symbol carries exactly 5 bits.
     */
    private static final String ALPHABET = "0123456789ABCDEFGHJKLMPRSTUVWXYZ";

    /** A code for six data bytes: their check bytes appended, the 60 bits written as 12 symbols. */
    private static String codeFor(byte[] data) throws Exception {
        // The digest covers a 16-byte prefix and then the six data bytes. Its first 12 bits become
        // the check bits.
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(new byte[16]);
        byte[] digest = sha1.digest(data);
        long bits = 0;
        // The six bytes fill the long from the top: 48 data bits, then 8 bits from digest[0] and
        // the high 4 bits of digest[1], leaving 4 zero bits at the bottom.
        for (byte b : data) bits = (bits << 8) | (b & 0xFF);
        bits = (bits << 8) | (digest[0] & 0xFF);
        bits = (bits << 8) | (digest[1] & 0xF0);
        StringBuilder code = new StringBuilder();
        // Symbol i takes bits 59-5i up to 63-5i, so i=0 reads the top 5 bits and i=11 reads bits 4
        // to 8. Twelve symbols therefore cover 60 bits, and the 4 zero bits are dropped.
        for (int i = 0; i < 12; i++) code.append(ALPHABET.charAt((int) (bits >>> (59 - 5 * i)) & 0x1F));
        return code.toString();
    }

    @Test
    public void acceptsACodeWithMatchingCheckBytesAndRejectsMalformedOnes() throws Exception {
        String code = codeFor(new byte[] {1, 2, 3, 4, 5, 6});
        assertTrue(ActivationCodeValidator.isValid(code));
        // The formatted, lower-cased copy must still pass, so the validator ignores the dashes and
        // letter case.
        assertTrue(ActivationCodeValidator.isValid(ActivationCodeValidator.format(code).toLowerCase()));

        char last = code.charAt(10);
        // Symbol 10 covers bits 9 to 13, which lie inside the 12 check bits. Swapping it for a
        // different symbol makes the check fail while keeping the length and alphabet valid.
        String tampered = code.substring(0, 10) + (last == '0' ? '1' : '0') + code.charAt(11);
        assertFalse(ActivationCodeValidator.isValid(tampered));
        assertFalse(ActivationCodeValidator.isValid(code.substring(1)));
        assertFalse(ActivationCodeValidator.isValid("ABCD-EFGH-JK!M"));
        assertFalse(ActivationCodeValidator.isValid(null));
        assertEquals("ABCD-1234-5678", ActivationCodeValidator.format("ABCD12345678"));
        // An input shorter than 12 symbols formats to an empty string rather than a partial group.
        assertEquals("", ActivationCodeValidator.format("ABC"));
    }
}
