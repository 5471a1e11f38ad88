/*
 * Maps each UpdateAction to a base URL and a URL-encoded query string. getBaseUrl returns fixed
 * server paths for most actions and reads stored setting values for the remote settings actions.
 * getQuery collects the parameters of the action, some from FsmsUpdateInformation and some from
 * fields the caller sets beforehand, then adds CLIENT_VERSION. activationCode, keyDownloadParams
 * and keyPromoName must be set before getQuery runs for the matching action, or their parameters
 * are left out.
 */
package app.scan;

import android.content.Context;

import com.telteno.common.PackageUtility;
import com.telteno.ms.settings.FsmsUpdateInformation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Where each update server request goes and what it carries. The activation, update, licence
 * acceptance, promotion and download requests go to the update server; the remote settings and
 * anti-theft reset addresses come from the stored info.xml.
 */
public final class ConfigStore {
    private static final String SERVER_URL = "https://mmt.vendor.example/mmt/";

    public final Context context;

    /** The code of the latest activation request. */
    public String activationCode;

    /** The info.xml values of the licence being accepted. */
    public Hashtable<String, String> keyDownloadParams;

    /** The promotion message set asked for. */
    public String keyPromoName;

    public ConfigStore(Context context) {
        this.context = context;
    }

    public String getBaseUrl(UpdateAction action) {
        FsmsUpdateInformation info = FsmsUpdateInformation.getInstance(context);
        switch (action) {
        case mmtActivate:
        case mmtLongKeyActivate:
            return SERVER_URL + "activate";
        case mmtUpdate:
        case mmtUpdateGetCCRCredentials:
            return SERVER_URL + "update";
        case mmtActivateKeyAccept:
        case mmtUpdateKeyAccept:
            return SERVER_URL + "keyaccept";
        case mmtPromotionMessage:
            return SERVER_URL + "promotion";
        case mmtSoftwareDownload:
            return SERVER_URL + "download";
        case mmtRemoteSettingsDownload:
            return info.getSettingValue27();
        case mmtRemoteSettingsResponse:
            return info.getSettingValue28();
        // Any action not listed takes its address from the stored info.xml values.
        default:
            return info.getInfoXmlValue(32);
        }
    }

    public String getQuery(UpdateAction action) {
        FsmsUpdateInformation info = FsmsUpdateInformation.getInstance(context);
        Hashtable<String, String> params = new Hashtable<>();
        switch (action) {
        case mmtActivate:
        case mmtLongKeyActivate:
            put(params, "ACTIVATION_CODE", activationCode);
            // mmtLongKeyActivate sends KEY_TYPE long and mmtActivate sends short; both need
            // activationCode set first.
            put(params, "KEY_TYPE", action == UpdateAction.mmtLongKeyActivate ? "long" : "short");
            break;
        case mmtUpdate:
        case mmtUpdateGetCCRCredentials:
            put(params, "KEY", info.getSettingValue13());
            put(params, "AVS_ID_CODE", info.getVersionString());
            // Both update actions send the stored key and version string; only the credentials
            // variant adds CCR_CREDENTIALS=1.
            if (action == UpdateAction.mmtUpdateGetCCRCredentials) {
                put(params, "CCR_CREDENTIALS", "1");
            }
            break;
        case mmtActivateKeyAccept:
        case mmtUpdateKeyAccept:
            // Without keyDownloadParams, KEY and ACCEPTANCE are left out and only ACCEPT_TYPE and
            // CLIENT_VERSION are sent.
            if (keyDownloadParams != null) {
                put(params, "KEY", keyDownloadParams.get("avupdate_product_license_information_key"));
                put(params, "ACCEPTANCE", keyDownloadParams.get("avupdate_product_license_information_acceptance"));
            }
            put(params, "ACCEPT_TYPE", action == UpdateAction.mmtActivateKeyAccept ? "activate" : "update");
            break;
        case mmtPromotionMessage:
            put(params, "KEY", info.getSettingValue13());
            put(params, "PROMOTION", keyPromoName);
            break;
        case mmtSoftwareDownload:
            put(params, "KEY", info.getSettingValue13());
            put(params, "VERSION", info.getSettingValue9());
            break;
        case mmtRemoteSettingsDownload:
            put(params, "KEY", info.getSettingValue13());
            put(params, "FILE_ID", info.getSettingValue29());
            break;
        default:
            // Actions with no parameters, mmtRemoteSettingsResponse among them, get an empty query
            // with no CLIENT_VERSION.
            return "";
        }
        put(params, "CLIENT_VERSION", PackageUtility.getVersionName(context));
        return toQueryString(params);
    }

    private static void put(Hashtable<String, String> params, String name, String value) {
        // A null value is skipped, which leaves the parameter out and also avoids the
        // NullPointerException that Hashtable throws on a null value.
        if (value != null) {
            params.put(name, value);
        }
    }

    /** "name=value&..." in name order, URL-encoded. */
    public static String toQueryString(Hashtable<String, String> params) {
        StringBuilder query = new StringBuilder();
        // The TreeMap copy sorts by name, so the output does not depend on Hashtable order.
        // Example: KEY=a b and CLIENT_VERSION=2 give CLIENT_VERSION=2&KEY=a+b, since URLEncoder
        // turns a space into +.
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            try {
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this is not reached in practice.
                throw new IllegalStateException(e);
            }
        }
        return query.toString();
    }
}
