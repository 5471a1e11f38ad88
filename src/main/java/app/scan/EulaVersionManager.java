/*
 * fetchLatestEulaVersion downloads the document and saves its hash. hasNewEula compares the saved
 * latest and accepted versions, and migrateEulaAcceptance copies the latest version into the
 * accepted one. All three use the settings from ApplicationSettings.isBatchEditing, so a fetch
 * must have stored a latest version before the other two have anything to compare or copy.
 */
package app.scan;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ms.settings.ApplicationSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The EULA's version is the SHA-256 of the EULA document at R.string.eula_url, so a changed
 * document is a new version. The latest version seen is kept in LATEST_EULA_VERSION and the one
 * the user accepted in ACCEPTED_EULA_VERSION.
 */
public final class EulaVersionManager {

    private EulaVersionManager() {
    }

    /**
     * Downloads the EULA and stores its version. Runs on a worker thread; without a network the
     * last stored version is returned (null if none).
     */
    public static String fetchLatestEulaVersion(Context context) {
        SecureStorage<ApplicationSettings.Key> settings = ApplicationSettings.isBatchEditing();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(context.getString(R.string.eula_url)).openConnection();
            // The 30-second connect and read limits bound how long the worker thread can block.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // Any status other than 200 leaves the stored version as it was.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
                // The body is decoded as UTF-8 before hashing, so any change in the document, even
                // in whitespace, gives a new version.
                String version = DigestUtils.digestHex(DigestUtils.HashAlgorithm.SHA256, body.toString("UTF-8"));
                settings.putString(ApplicationSettings.Key.LATEST_EULA_VERSION, version);
            }
        } catch (IOException | RuntimeException e) {
            // keeps the stored version
        } finally {
            if (connection != null) {
                // disconnect in finally releases the connection after success, an error status or
                // an exception alike.
                connection.disconnect();
            }
        }
        return settings.getString(ApplicationSettings.Key.LATEST_EULA_VERSION);
    }

    /**
     * True when the user accepted a EULA version and a different one has been seen since.
     */
    public static boolean hasNewEula() {
        SecureStorage<ApplicationSettings.Key> settings = ApplicationSettings.isBatchEditing();
        String accepted = settings.getString(ApplicationSettings.Key.ACCEPTED_EULA_VERSION);
        String latest = settings.getString(ApplicationSettings.Key.LATEST_EULA_VERSION);
        // An empty accepted or latest version gives false, so nothing is reported before a fetch
        // has stored a version or while no acceptance is recorded.
        return !TextUtils.isEmpty(accepted) && !TextUtils.isEmpty(latest) && !accepted.equals(latest);
    }

    /**
     * For a user who accepted the EULA before versions were kept: the latest version counts as
     * the accepted one.
     */
    public static void migrateEulaAcceptance() {
        SecureStorage<ApplicationSettings.Key> settings = ApplicationSettings.isBatchEditing();
        // Overwrites any accepted version with the latest one, so hasNewEula returns false until a
        // later fetch stores a different hash.
        settings.putString(ApplicationSettings.Key.ACCEPTED_EULA_VERSION,
                settings.getString(ApplicationSettings.Key.LATEST_EULA_VERSION));
    }
}
