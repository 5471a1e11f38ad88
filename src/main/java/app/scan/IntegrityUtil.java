/*
 * Reads the signing certificates of the running package and hashes the first one with SHA-256. Its
 * colon-separated hex form is compared with the given fingerprint, and the answer is MATCH or 0.
 */
package app.scan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

/**
 * Compares the app's signing certificate with an expected SHA-256 fingerprint, written as 32
 * colon-separated hex bytes ("AB:CD:...", 95 characters).
 */
final class IntegrityUtil {
    /** What checkValue answers for a matching fingerprint; InstallGuard tests for this value. */
    static final int MATCH = 5873456;

    static int checkValue(Context context, String fingerprint) {
        Signature[] signatures;
        try {
            signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package or an empty signature list gives 0, never MATCH.
            return 0;
        }
        if (signatures == null || signatures.length == 0) {
            return 0;
        }
        // Only the first certificate is compared.
        byte[] digest = DigestUtils.digest(DigestUtils.HashAlgorithm.SHA256, signatures[0].toByteArray());
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // Each byte becomes two upper-case hex digits, with a colon before every pair except
            // the first; for example, bytes 0xAB and 0x0C give AB:0C.
            hex.append(hex.length() == 0 ? "" : ":").append(String.format("%02X", b & 0xFF));
        }
        // Case is ignored, so a lower-case fingerprint matches too.
        return hex.toString().equalsIgnoreCase(fingerprint) ? MATCH : 0;
    }
}
