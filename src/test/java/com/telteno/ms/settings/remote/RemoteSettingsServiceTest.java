/*
 * Checks that a SyncML document passed to RemoteSettingsService in an intent extra is applied in
 * one synchronous onHandleWork call. Its four Replace items set the master password hash and salt,
 * and set and lock VIRUS_SCAN_UPON_INSTALLATION. The test then reads the results back through
 * FSMSPasswordUtility and ApplicationSettings, and looks for the service's local broadcast among
 * the intents Robolectric recorded.
 */
package com.telteno.ms.settings.remote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsServiceTest {

    /**
     * Builds one Replace command whose LocURI is the fixed settings prefix plus path. For example,
     * item("AntiVirus/Value", "0") targets ./Example/SafeAnyWhere/Settings/AntiVirus/Value with
     * Data 0. Data is inserted without XML escaping, so it must hold no < or &, which Base64 text
     * never does.
     */
    private static String item(String path, String data) {
        return "<Replace><CmdID>1</CmdID><Item><Target><LocURI>./Example/SafeAnyWhere/Settings/" + path
                + "</LocURI></Target><Data>" + data + "</Data></Item></Replace>";
    }

    /**
     * The settings file to download is named only by a licence's info.xml; a settings document
     * handed to the service applies on a new install too: its items change the master password and
     * switch automatic scanning off and lock it, and the change is broadcast.
     */
    @Test
    public void settingsDocumentChangesTheNamedSettings() throws Exception {
        byte[] salt = "0123456789abcdef".getBytes("UTF-8");
        // PBKDF2 with HMAC-SHA1, 2500 iterations and a 128-bit key gives a 16-byte hash of "4711".
        // The verifyMasterPassword assertion holds only if the check derives with these parameters
        // from the stored salt.
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec("4711".toCharArray(), salt, 2500, 128)).getEncoded();
        Intent work = new Intent().putExtra(RemoteSettingsService.PARAMETER_EXTRA_XML_CONTENT,
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SyncML><SyncHdr><VerDTD>1.2</VerDTD><VerProto>DM/1.2</VerProto><SessionID>1</SessionID>"
                + "<MsgID>1</MsgID></SyncHdr><SyncBody>"
                + item("Password/Value", Base64.encodeToString(hash, Base64.NO_WRAP))
                + item("Password/Salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                + item("AntiVirus/Value", "0")
                + item("AntiVirus/Value/ReadOnly", "1")
                + "</SyncBody></SyncML>");

        // create() runs onCreate first, and onHandleWork runs on the test thread, so every change
        // and the broadcast are done when it returns.
        Robolectric.buildService(RemoteSettingsService.class).create().get().onHandleWork(work);

        assertTrue(FSMSPasswordUtility.verifyMasterPassword("4711"));
        assertFalse(ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION));
        // locked: the screens may no longer change it
        assertFalse(ApplicationSettings.isBatchEditing().isEditable(ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION));
        // If no broadcast with this action was sent, findFirst().get() throws
        // NoSuchElementException and the test fails.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> RemoteSettingsService.OUTPUT_INTENT_LOCAL.equals(i.getAction())).findFirst().get();
        assertTrue(sent.getBooleanExtra(RemoteSettingsService.PARAMETER_OUT_EXTRA_CHANGES_MADE, false));
    }
}
