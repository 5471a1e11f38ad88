/*
 * Static helpers that each wrap one platform call. They cover the background restriction state,
 * the locale tag, a certificate digest through reflection, copying a ZIP entry to disk, a cleaned
 * Wi-Fi SSID, and adding bulleted lines to styled text. They share no state and can be called in
 * any order.
 */
package app.scan;

import android.app.ActivityManager;
import android.content.Context;
import android.net.http.SslCertificate;
import android.net.wifi.WifiConfiguration;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.cert.X509Certificate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Small helpers around platform objects.
 */
public final class PlatformUtils {

    /**
     * Whether the user restricted the app's background activity (API 28 and later only).
     */
    public static Boolean isBackgroundRestricted(ActivityManager activityManager) {
        // The boolean is boxed in the returned Boolean.
        return Boolean.valueOf(activityManager.isBackgroundRestricted());
    }

    /**
     * Language tag of the app's current locale, e.g. "en-US".
     */
    public static String getLanguage(Context context) {
        // Reads the locale from the resources' configuration, so it follows the app's configured
        // locale.
        return context.getResources().getConfiguration().locale.toLanguageTag();
    }

    /**
     * The certificate's fingerprint with the given algorithm ("SHA1", "SHA256") as SslCertificate
     * itself computes it, through its hidden getDigest method.
     */
    public static String getCertificateDigest(SslCertificate certificate, X509Certificate x509Certificate, String algorithm)
            throws ReflectiveOperationException {
        // Looked up on the runtime class with getDeclaredMethod, so the method must be declared on
        // that exact class. A missing method throws NoSuchMethodException to the caller.
        Method getDigest = certificate.getClass().getDeclaredMethod("getDigest", X509Certificate.class, String.class);
        // Needed because the method is not public; without it invoke throws
        // IllegalAccessException.
        getDigest.setAccessible(true);
        return (String) getDigest.invoke(certificate, x509Certificate, algorithm);
    }

    /**
     * Copies one entry of a ZIP archive to outputPath, creating its directory if needed.
     */
    public static void extractZipEntry(String archivePath, String entryName, String outputPath) throws IOException {
        // The archive is closed in the outer finally, even when the entry is missing or the copy
        // fails.
        ZipFile archive = new ZipFile(archivePath);
        try {
            ZipEntry entry = archive.getEntry(entryName);
            if (entry == null) {
                throw new IOException("No entry " + entryName + " in " + archivePath);
            }
            File output = new File(outputPath);
            // The result of mkdirs is not checked; if the directory still does not exist, the
            // FileOutputStream below throws.
            output.getParentFile().mkdirs();
            InputStream in = archive.getInputStream(entry);
            OutputStream out = new FileOutputStream(output);
            try {
                byte[] buffer = new byte[8192];
                int read;
                // Copies until read returns -1 or 0. An existing file at outputPath is
                // overwritten.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // Both streams are closed after the copy, whether it finished or threw.
                in.close();
                out.close();
            }
        } finally {
            archive.close();
        }
    }

    /**
     * The network's SSID without the quotes the platform puts around UTF-8 names.
     */
    public static String getSsid(WifiConfiguration configuration) {
        // Removes every double quote, not just the surrounding pair. For example, "\"Home\""
        // becomes "Home". A null SSID stays null.
        return configuration.SSID == null ? null : configuration.SSID.replace("\"", "");
    }

    /**
     * Appends the text as a new bulleted line.
     */
    public static void appendBulletLine(SpannableStringBuilder builder, CharSequence text) {
        // The newline goes in only after existing text, so the first line does not start with an
        // empty line.
        if (builder.length() > 0) {
            builder.append('\n');
        }
        int start = builder.length();
        builder.append(text);
        // The span covers just the appended text, and the exclusive flags stop text typed at
        // either edge from joining the bullet.
        builder.setSpan(new BulletSpan(), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
