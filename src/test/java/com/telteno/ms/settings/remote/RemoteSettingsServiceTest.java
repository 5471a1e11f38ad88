package com.telteno.ms.settings.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;

import com.google.gson.JsonParser;
import com.telteno.ms.CloudStub;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.settings.FsmsUpdateInformation;

import java.util.Hashtable;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsServiceTest extends CloudStub {
    private static final String RSS = "https://tokens.example/rss/";

    private static String item(String path, String data) {
        return "<Replace><CmdID>1</CmdID><Item><Target><LocURI>./Example/SafeAnyWhere/Settings/" + path
                + "</LocURI></Target><Data>" + data + "</Data></Item></Replace>";
    }

    /**
     * The settings file named by info.xml is downloaded, its items change the master password and
     * switch automatic scanning off, the file is recorded as applied and success is reported.
     */
    @Test
    public void downloadedSettingsDocumentChangesTheNamedSettings() throws Exception {
        byte[] salt = "0123456789abcdef".getBytes("UTF-8");
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec("4711".toCharArray(), salt, 2500, 128)).getEncoded();
        CloudStub.request("PUT", RSS + "document?FILE_ID=7", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SyncML><SyncHdr><VerDTD>1.2</VerDTD><VerProto>DM/1.2</VerProto><SessionID>1</SessionID>"
                + "<MsgID>1</MsgID></SyncHdr><SyncBody>"
                + item("Password/Value", Base64.encodeToString(hash, Base64.NO_WRAP))
                + item("Password/Salt", Base64.encodeToString(salt, Base64.NO_WRAP))
                + item("AntiVirus/Value", "0")
                + "</SyncBody></SyncML>");
        Hashtable<String, String> info = new Hashtable<>();
        info.put("avupdate_product_license_information_key", "K-1");
        info.put("avupdate_services_remote_settings_download_url", RSS + "download");
        info.put("avupdate_services_remote_settings_response_url", RSS + "response");
        info.put("avupdate_services_remote_settings_file_version", "7");
        FsmsUpdateInformation.getInstance(RuntimeEnvironment.getApplication()).storeInfoXml(info);

        Robolectric.buildService(RemoteSettingsService.class).create().get().onHandleWork(new Intent());

        ApplicationSettings settings = ApplicationSettings.isBatchEditing();
        assertTrue(FSMSPasswordUtility.verifyMasterPassword("4711"));
        assertFalse(settings.getBoolean(ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION));
        assertEquals("7", settings.getString(ApplicationSettings.Key.REMOTE_SETTING_FILE_VERSION));
        String status = CloudStub.request("GET", RSS + "status?FILE_ID=7", null);
        assertEquals("1", JsonParser.parseString(status).getAsJsonObject().get("apply_status").getAsString());
    }
}
