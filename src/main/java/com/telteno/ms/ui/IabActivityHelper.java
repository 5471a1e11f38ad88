package com.telteno.ms.ui;

import android.content.Context;

import com.telteno.ms.settings.FsmsUpdateInformation;

import androidx.fragment.app.FragmentManager;
import app.scan.PurchaseFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper for in-app purchases.
 */
public class IabActivityHelper
{
    interface IIabWrapper
    {
        void start();
        void stop();
        void setStartedListener(IPurchaseOperationStartedListener listener);
    }

    /** Purchasing initiator fragment. */
    PurchaseFragment helperFragment;
    
    /**
     * Builds JSON content for the license key value.
     * 
     * @param context      Application context
     * @return Single-line JSON encoded string containing "license_key" JSON key,
     *         or the plain license key if encoding fails
     */
    static String buildLicenseJson(final Context context)
    {
        // The version string is the value sent as the license key.
        String fsmsLicenseKey = FsmsUpdateInformation.getInstance(context).getVersionString();
        try
        {
            JSONObject developerPayloadObject = new JSONObject();
            developerPayloadObject.put("license_key", fsmsLicenseKey);
            developerPayloadObject.toString(4);
            // The compact toString() keeps the output on one line. For example, a value of "1.2"
            // becomes {"license_key":"1.2"}.
            fsmsLicenseKey = developerPayloadObject.toString();
        }
        catch (JSONException e)
        {
            // Fall back to the plain license key
        }
        return fsmsLicenseKey;
    }

    /**
     * Checks whether the purchase helper fragment is attached.
     *
     * @param manager      Fragment manager
     */
    final boolean hasHelperFragment(final FragmentManager manager)
    {
        // The fragment is looked up by the PurchaseFragment class simple name as its tag. Once
        // found, it is cached and the manager is not queried again.
        if (helperFragment == null)
        {
            helperFragment = (PurchaseFragment)manager.findFragmentByTag(PurchaseFragment.class.getSimpleName());
        }
        return helperFragment != null;
    }
}
