/*
 * Decides whether the app process behind the current Binder call may use guarded entry points.
 * getInstance lazily builds one shared instance that holds the accepted certificate fingerprints.
 * isCallerTrusted resolves the calling UID to a package, hashes that package's first signing
 * certificate with SHA-1, and accepts the caller when the package name equals this application's
 * own or the digest matches a stored fingerprint. Any exception during the lookup leaves the
 * answer false.
 */
package app.scan;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.util.Pair;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public final class CallerSignatureVerifier {

    /**
     * Fingerprints are stored as colon-separated hex; isCallerTrusted strips the colons and
     * compares them to the digest ignoring case.
     */
    private final List<String> trustedHashes;
    private static CallerSignatureVerifier sInstance;

    public static synchronized CallerSignatureVerifier getInstance()
    {
        if (sInstance == null) {
            sInstance = new CallerSignatureVerifier();
        }
        return sInstance;
    }

    private CallerSignatureVerifier() {
        MobileSecurityApplication.getInstance();
        // Splitting on commas lets one string carry several fingerprints; this string has no
        // comma, so the list holds a single entry.
        trustedHashes = new LinkedList<>(Arrays.asList("47:A4:D4:2F:B1:CB:8D:24:05:3D:25:C0:9C:D2:A9:E2:26:94:D2:1D".split(",")));
    }

    private static String certificateSha1(Certificate certificate) throws NoSuchAlgorithmException, CertificateEncodingException {
        MessageDigest sha1;
        byte[] encoded = certificate.getEncoded();
        sha1 = MessageDigest.getInstance("SHA-1");
        byte[] digest = sha1.digest(encoded);
        StringBuilder fingerPrintBuffer = new StringBuilder(digest.length << 1);
        for (byte digestedByte : digest) {
            // Adding 2048 (0x800) makes every byte's hex string exactly three digits, and dropping
            // the first leaves two lowercase digits: byte -1 gives 2047 = "7ff", so "ff"; byte 10
            // gives 2058 = "80a", so "0a". A SHA-1 digest yields 40 characters.
            fingerPrintBuffer.append(Integer.toHexString(digestedByte + 2048).substring(1));
        }
        return fingerPrintBuffer.toString();
    }

    public boolean isCallerTrusted() {
        boolean trusted = false;
        try {
            // Outside an incoming Binder transaction this returns this process's own UID, so the
            // check only identifies a remote caller while it is serving that call.
            int callerID = Binder.getCallingUid();
            PackageManager packageManager = MobileSecurityApplication.getInstance().getPackageManager();
            // When several packages share the UID, only the first one returned is checked; a null
            // array throws and ends as untrusted.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageManager.getPackagesForUid(callerID)[0], PackageManager.GET_SIGNATURES);
            CertificateFactory certFactory = CertificateFactory.getInstance ("X509");
            InputStream inputStream = new ByteArrayInputStream(packageInfo.signatures[0].toByteArray());
            Certificate certificate = certFactory.generateCertificate(inputStream);

            Pair<String,String> sigAndPackage = new Pair<>(certificateSha1(certificate), packageInfo.packageName);
            // This application's own package is accepted before any fingerprint comparison.
            if (MobileSecurityApplication.getInstance().getPackageName().equals(sigAndPackage.second)) {
                // all good our own submits are always accepted
                trusted = true;
            } else {
                for (String trustedHash : trustedHashes) {
                    if (trustedHash.replace(":", "").equalsIgnoreCase(sigAndPackage.first)) {
                        trusted = true;
                        break;
                    }
                }
            }
        } catch (Exception ignored) {

        }
        return trusted;
    }
}
