package app.scan;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for working with referrer parameters
 */
public final class ReferrerUtils {
    /**
     * Created once and reused by later startReferrerTracking() calls.
     */
    private static InstallReferrerClient referrerClient;

    /**
     * Check is referrer not defined yet
     *
     * @return true if referrer is empty
     */
    public static boolean isReferrerEmpty() {
        return TextUtils.isEmpty(
                TrackingHelper.getInstance().settings.getString(
                        TrackingHelper.TrackingSettingsKey.REFERRER));
    }

    /**
     * Checks presense of utm_X param.
     *
     * @param  utmParam Name of param.
     * @return true if param is not defined or non utm_ parameter.
     */
    public static boolean isUtmParamAbsent(final String utmParam) {
        // Returns true when no referrer is stored, or when the parameter is missing, empty or not
        // one of the five utm_ keys kept by parseReferrer().
        if (!TextUtils.isEmpty(
                TrackingHelper.getInstance().settings.getString(TrackingHelper.TrackingSettingsKey.REFERRER))) {
            String referrer =
                    TrackingHelper.getInstance().settings.getString(TrackingHelper.TrackingSettingsKey.REFERRER);
            final String utmValue = TextUtils.isEmpty(referrer) ? null : parseReferrer(referrer).get(
                    utmParam);
            if (!TextUtils.isEmpty(utmValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the stored referrer string.
     *
     */
    public static String getReferrer() {
        return TrackingHelper.getInstance().settings.getString(
                TrackingHelper.TrackingSettingsKey.REFERRER);
    }

    /**
     * Extracts referrer param value from referrer string.
     *
     * @param  referrerParamName Name of param.
     */
    public static String getReferrerParam(String referrerParamName) {
        String referrer =
                TrackingHelper.getInstance().settings.getString(TrackingHelper.TrackingSettingsKey.REFERRER);
        // Returns null when no referrer is stored or the name is not a parsed utm_ key.
        return TextUtils.isEmpty(referrer) ? null : parseReferrer(referrer).get(referrerParamName);
    }

    /**
     * Checks if installation is triggered by the client or the launcher.
     *
     * @return true if installation is triggered by the client.
     */
    public static boolean isGeneratedByApp() {
        final String source = ReferrerUtils.getReferrerParam("utm_source");
        return "client_generated".equals(source) ||
                "launcher_generated".equals(source);
    }

    /**
     * Stores a referrer built from the promotion CID.
     *
     * @param context      Context.
     * @param promotionCid Promotion CID to send.
     */
    public static void reportPromoReferrer(Context context, String promotionCid) {
        final String utmParamsForReferrer;
        // With no launcher promo id stored the source is "client_generated", otherwise
        // "launcher_generated".
        final String utmSource = TextUtils.isEmpty(readPromoIdPref(context)) ?
                "client_generated" :
                "launcher_generated";
        // "%1s" only sets a minimum width of 1, so values are not altered. For example, the CID
        // "abc" gives "utm_source=client_generated&utm_term=abc". A null CID becomes "null".
        utmParamsForReferrer = String.format("utm_source=%1s&utm_term=%2s", utmSource, promotionCid);
        TrackingHelper.getInstance().trackEvent(
                26, utmParamsForReferrer);
    }

    /**
     * Gets Promotion ID from the launcher SharedPreferences.
     *
     * @param  context Context
     * @return Promo id if it is available in prefs.
     */
    public static String getPromoId(Context context) {
        final String promoId = readPromoIdPref(context);
        // Returns an empty string, never null, when no promo id is stored.
        return !TextUtils.isEmpty(promoId) ? promoId : "";
    }

    /**
     * Inner read pref helper
     */
    private static String readPromoIdPref(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "FSLauncherPrefs",
                Context.MODE_PRIVATE).getString("FSLauncherPromoIdKey", "");
    }

    /**
     * Parses raw referrer string to map.
     *
     * @param  rawReferrer Raw referrer string to parse.
     * @return Map with utm referrer params.
     */
    private static Map<String, String> parseReferrer(String rawReferrer) {
        // Pieces without exactly one '=' are dropped, so "utm_term=" and "a=b=c" are skipped. Only
        // the five utm_ keys are kept, and a repeated key keeps its last value. Values are not
        // URL-decoded. For example, "utm_source=x&foo=1&utm_term=" gives {utm_source=x}.
        final Map<String, String> referrerMap = new HashMap<String, String>();

        if (rawReferrer != null && rawReferrer.length() > 0) {
            final String[] params = rawReferrer.split("&");
            for (String param : params) {
                final String[] keyValuePair = param.split("=");
                if (keyValuePair.length == 2) {
                    final String key = keyValuePair[0];

                    if ("utm_source".equals(key) || "utm_medium".equals(key) ||
                        "utm_term"  .equals(key) || "utm_content" .equals(key) ||
                        "utm_campaign".equals(key)) {

                        final String value = keyValuePair[1];
                        referrerMap.put(key, value);
                    }
                }
            }
        }

        return referrerMap;
    }

    public static void startReferrerTracking(Context context) {
        if (referrerClient == null) {
            InstallReferrerClient.Builder builder = InstallReferrerClient.newBuilder(context);
            // build() fails fast with IllegalArgumentException when the builder has no context.
            referrerClient = builder.build();
        }

        // A new connection is started on every call. Response codes other than 0 are ignored.
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerServiceDisconnected() {
            }

            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // 0: connection established
                if (responseCode == 0) {
                    ReferrerDetails response = null;
                    try {
                        response = referrerClient.getInstallReferrer();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } finally {
                        // The connection is closed whether or not the referrer call throws.
                        referrerClient.endConnection();
                    }

                    // Stores the value only when the referrer was fetched.
                    if (response != null) {
                        String value = response.getInstallReferrer();
                        TrackingHelper.getInstance().trackEvent(
                                26, value);
                    }

                }
            }
        });
    }
}
