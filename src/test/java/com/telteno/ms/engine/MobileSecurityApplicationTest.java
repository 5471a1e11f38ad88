/*
 * Starts the app as Robolectric hosts it and checks three things in order. The init observer
 * reports code 1 with no init error. A cleared update-information store reports the Free service
 * state. A setting written through ApplicationSettings lands in an encrypted file that a fresh
 * SecureStorage reads back.
 */
package com.telteno.ms.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.scan.SecureStorage;

@RunWith(RobolectricTestRunner.class)
public class MobileSecurityApplicationTest {

    /**
     * The application's start sequence reports success, a new install is Free, and a setting goes
     * to an encrypted file and comes back from it.
     */
    @Test
    public void startsKeepsEncryptedSettingsAndIsFreeOnNewInstall() throws Exception {
        // Robolectric uses TestMobileSecurityApplication from this package as the application, and
        // it is a subclass, so the cast holds.
        MobileSecurityApplication app = (MobileSecurityApplication) RuntimeEnvironment.getApplication();
        // A one-element array, so that the lambda can write the code it is given.
        final int[] result = {0};
        app.addInitObserver((code, attachment) -> result[0] = code);
        // Waits up to 20 s and idles the main looper on each pass, so callbacks posted there, such
        // as the observer's, get to run.
        for (long end = System.currentTimeMillis() + 20000; !app.isInitialized() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, result[0]);
        assertFalse(app.hasInitError());

        // a new install has no info.xml (other tests in this JVM may have stored one)
        FsmsUpdateInformation info = FsmsUpdateInformation.getInstance(app);
        info.clearInfoXml();
        assertEquals(ServiceState.Free, info.getServiceState());

        ApplicationSettings.isBatchEditing().putString(ApplicationSettings.Key.EMAIL_ADDRESS, "parent@example.com");
        String file = "1a363135-3b50-43d7-af8a-0b2ded4e6cb9";
        byte[] stored = Files.readAllBytes(new File(app.getFilesDir(), "settings/" + file).toPath());
        // ISO-8859-1 maps every byte to one char, so any stored bytes decode and the plain address
        // is searched for among the raw bytes.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("parent@example.com"));
        SecureStorage<ApplicationSettings.Key> reread = new SecureStorage<>(app, file);
        assertEquals("parent@example.com", reread.getString(ApplicationSettings.Key.EMAIL_ADDRESS));
    }
}
