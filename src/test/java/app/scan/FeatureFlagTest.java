/*
 * Checks how the licence tier gates features. A fresh install is the FREE tier, where anti-virus
 * is active and browsing protection is not. After update info with an expired service state is
 * stored, the tier reads as NONE and even anti-virus turns off.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.ServiceState;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeatureFlagTest {

    /**
     * The free tier keeps the features its build flags offer free (anti-virus) and not the others
     * (browsing protection); an expired licence is the NONE tier, which turns every feature off.
     */
    @Test
    public void expiredLicenceTurnsOffEvenTheFreeFeatures() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing has been stored yet in this Robolectric app, so this is the starting tier.
        assertEquals(FeatureFlag.LicenseTier.FREE, FeatureFlag.LicenseTier.current());
        assertTrue(FeatureFlag.ANTI_VIRUS.isActive(context));
        assertFalse(FeatureFlag.BROWSING_PROTECTION.isActive(context));

        Hashtable<String, String> infoXml = new Hashtable<>();
        // The state is stored as the ordinal of ServiceState.Expired written as a decimal string,
        // so reordering that enum changes the stored value.
        infoXml.put("avupdate_product_license_information_servicestate", String.valueOf(ServiceState.Expired.ordinal()));
        infoXml.put("avupdate_product_subscriptionexpires", "01.01.2020");
        // storeInfoXml is the only step between the two tier checks, so storing it alone moves the
        // tier to NONE.
        FsmsUpdateInformation.getInstance(context).storeInfoXml(infoXml);

        assertEquals(FeatureFlag.LicenseTier.NONE, FeatureFlag.LicenseTier.current());
        assertFalse(FeatureFlag.ANTI_VIRUS.isActive(context));
    }
}
