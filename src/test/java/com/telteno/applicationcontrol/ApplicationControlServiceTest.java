/*
 * Drives ApplicationControlService directly with the intents a package broadcast would forward,
 * then reads the shared rules engine from ProtectionManager to check what it holds after an
 * install and after a removal. The engine is a process-wide singleton, so it is reset first;
 * otherwise rules left by an earlier test would change what the checks see.
 */
package com.telteno.applicationcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.scan.ProtectionManager;
import app.scan.SettingsStore;

/** Package broadcasts keep the rules in step: a new app gets the new-app policy, a removed one is forgotten. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationControlServiceTest {

    @Test
    public void installedAppGetsNewAppPolicyAndRemovedAppIsForgotten() {
        SettingsStore rules = ProtectionManager.getInstance().getEngine();
        rules.reset();
        ApplicationControlService service = Robolectric.buildService(ApplicationControlService.class).create().get();

        service.onHandleWork(forwarded(Intent.ACTION_PACKAGE_ADDED));
        // The new package is now listed, and new apps are blocked by default.
        assertFalse(rules.isAppUnlisted("com.example.new"));
        // Exactly one app carries BlockAlways only because reset() emptied the rules; apps left
        // from an earlier test would raise this count.
        assertEquals(1, rules.countAppsWithPolicy(SettingsStore.AppPolicy.BlockAlways));

        service.onHandleWork(forwarded(Intent.ACTION_PACKAGE_REMOVED));
        assertTrue(rules.isAppUnlisted("com.example.new"));
    }

    /** The intent that PackageChangeReceiver hands on for a package broadcast. */
    private static Intent forwarded(String action) {
        // The same package name goes into the package: data URI and into the named extra, and it
        // is the name both assertions look up.
        Intent intent = new Intent(action, Uri.fromParts("package", "com.example.new", null));
        intent.putExtra("com.telteno.applicationcontrol.ApplicationControlService.EXTRA_PACKAGE_NAME", "com.example.new");
        return intent;
    }
}
