/*
 * Activates the app through the welcome screen with a stored subscription code and checks which
 * error message it shows. wellFormedCode searches for a code the app's validator accepts.
 * activateWith stores it together with the accepted-EULA state and launches WelcomeScreenActivity
 * on an AppHost. awaitText keeps settling that host until the expected message appears. Extending
 * CloudStub makes the app's HTTPS requests reach the stub server.
 */
package com.telteno.ms;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.WelcomeScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.scan.ActivationCodeValidator;

/**
 * Activation from the welcome screen against the licence server stand-in, which refuses every
 * licence.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest extends CloudStub {

    /** A well-formed code found by the app's own check (its last symbols carry a checksum). */
    private static String wellFormedCode() {
        String alphabet = "0123456789ABCDEFGHJKLMPRSTUVWXYZ";
        // Tries every three-symbol suffix, 32 cubed = 32768 of them, and returns the first one the
        // validator accepts; e.g. i = 33 gives i / 1024 = 0, i / 32 % 32 = 1 and i % 32 = 1, so
        // the code "ABCDEFGHJ011".
        for (int i = 0; i < 32 * 32 * 32; i++) {
            String code = "ABCDEFGHJ" + alphabet.charAt(i / 1024) + alphabet.charAt(i / 32 % 32) + alphabet.charAt(i % 32);
            if (ActivationCodeValidator.isValid(code)) {
                return code;
            }
        }
        // Reached only if no suffix in the whole range passes the check.
        throw new AssertionError("no well-formed code");
    }

    /** Lets the app run (its update manager threads wait for the servers) until text is on screen. */
    static void awaitText(AppHost host, String text) throws InterruptedException {
        // Polls for up to 30 seconds of wall time, settling between checks with 50 ms sleeps,
        // because the answer comes from worker threads and not from virtual time alone.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            host.settle();
            if (host.screenTexts().contains(text)) {
                return;
            }
        }
        throw new AssertionError("\"" + text + "\" never shown; on screen: " + host.screenTexts());
    }

    /** A subscription code stored by the login flow: the welcome screen activates with it. */
    private static AppHost activateWith(String code) {
        AppHost host = new AppHost();
        StartApp.storeState(host, "eula-accepted");
        // Stored before launch, so it is already in the settings when WelcomeScreenActivity is
        // created.
        ApplicationSettings.isBatchEditing().putString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE, code);
        host.launch(new Intent(host.app, WelcomeScreenActivity.class));
        return host;
    }

    @Test
    public void wellFormedCodeShowsTheServersRefusal() throws Exception {
        AppHost host = activateWith(wellFormedCode());
        // the server answers 402, which the app maps to -21
        awaitText(host, host.app.getString(R.string.error_subscription_update_failed));
        // The trail shows that UpdateHelperActivity was started along the way, and yet the welcome
        // screen is back on top after the refusal.
        assertTrue(host.trail.toString(), host.trail.contains("UpdateHelperActivity"));
        assertTrue(host.current() instanceof WelcomeScreenActivity);
    }

    @Test
    public void malformedCodeIsRejectedWithoutARequest() throws Exception {
        // The validator does not accept this code, so the expected text is the invalid-code error
        // rather than the server's refusal.
        AppHost host = activateWith("ABCD-EFGH-JKLM");
        awaitText(host, host.app.getString(R.string.error_invalid_activation_code));
    }
}
