package com.telteno.ms.ui.safelogin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.UiHelper;

import java.util.HashMap;

import app.scan.ActivationState;
import app.scan.Setting;

/**
 * Utility to build URLs and parse returned data from new URLs, mainly used when handling redirects in WebView.
 */
class SafeLoginUrlUtility {

    /**
     * The account portal's sign-in page, which is also the portal's home page for the app.
     */
    private static final String LOGIN_URL = "https://account.vendor.example/signin";

    /**
     * Gives the homepage URL with the locale code.
     */
    static String getHomepageUrl() {
        String homepageWithDefaultLocale = LOGIN_URL;

        // Set the locale for the URL
        String url = UiHelper.buildUrlWithLanguage(homepageWithDefaultLocale);

        // Just to make sure that the URL is valid
        Uri uri = Uri.parse(url);
        return uri.toString();
    }

    static String buildLoginUrl(Intent intent, SafeLoginCommon.SafeLoginState loginState, Context context, String sessionId) {
        Uri uri = Uri.parse(LOGIN_URL);
        Uri.Builder builder = uri.buildUpon();

        // Default to https when the URL has no scheme
        String scheme = uri.getScheme();
        builder.scheme(scheme == null ? "https" : scheme);
        builder.appendQueryParameter("session_id", sessionId);
        builder.appendQueryParameter("state", loginState.name());
        builder.appendQueryParameter("create_account", String.valueOf(intent.getBooleanExtra("safe.create.account", false)));

        // Set the locale for the URL
        return UiHelper.buildUrlWithLanguage(builder.build().toString());
    }

    /**
     * Gets whether the given URL has the given authority.
     */
    static boolean isAuthorityMatch(String url, String authority) {
        // Case is ignored, so an authority of "EXAMPLE.com" matches "example.com". The URL is
        // expected to carry an authority.
        return Uri.parse(url).getAuthority().equalsIgnoreCase(authority);
    }

    /**
     * Gets the "error_description" query param in the given URL. Returns null if there is no "error_code".
     */
    static String getErrorDescription(String url) {
        String error = null;
        // The description is returned only alongside an error code. A URL with "error_description"
        // but no "error_code" gives null.
        if (Uri.parse(url).getQueryParameter("error_code") != null) {
            error = Uri.parse(url).getQueryParameter("error_description");
        }
        return error;
    }

    /**
     * Gets the "error_code" query param in the given URL. Might return null if not present.
     */
    static String getErrorCode(String url) {
        return Uri.parse(url).getQueryParameter("error_code");
    }

    /**
     * Is the abort query parameter present in the URL?
     */
    static boolean isAborted(String url) {
        boolean isAborted = false;
        String message = Uri.parse(url).getQueryParameter("message");
        if (message != null) {
            // Only "aborted", in any case, counts as aborted. Any other value, or no "message"
            // parameter, gives false.
            isAborted = message.equalsIgnoreCase("aborted");
        }
        return isAborted;
    }

    /**
     * Does the passed URL have the client uuid and secret.
     */
    static boolean hasClientCredentials(String url) {
        Uri uri = Uri.parse(url);
        String clientUuid = uri.getQueryParameter("user_client_uuid");
        String clientSecret = uri.getQueryParameter("user_client_secret");

        // An empty value such as "user_client_secret=" counts as missing. Both parameters must be
        // non-empty.
        return !TextUtils.isEmpty(clientUuid) && !TextUtils.isEmpty(clientSecret);
    }

    /**
     * The map always holds exactly one entry. Consent is true only when "device_data_consented"
     * equals "APP_CONTROL", ignoring case. A missing parameter gives false.
     */
    static HashMap<Setting, Object> buildDeviceDataConsent(String url) {
        String deviceDataKey = "device_data_consented";

        HashMap<Setting, Object> hashMap = new HashMap<>();
        Uri uri = Uri.parse(url);
        String consent = uri.getQueryParameter(deviceDataKey);
        boolean hasAppControlConsent;
        hasAppControlConsent = consent != null && consent.equalsIgnoreCase("APP_CONTROL");
        hashMap.put(Setting.HAS_APP_CONTROL_CONSENT, hasAppControlConsent);
        return hashMap;
    }

    /**
     * Builds a HashMap with the settings from the query parameters of the redirected URL. Different behaviour results
     * from different {@code state}.
     *
     * @param url   URL that was redirected to
     * @param state the current login state
     * @return the settings as a HashMap, empty if required data is missing
     */
    static HashMap<ApplicationSettings.Key, Object> buildSettingsFromUrl(String url, SafeLoginCommon.SafeLoginState state) {
        HashMap<ApplicationSettings.Key, Object> hashMap = new HashMap<>();
        ActivationState.getInstance();
        Uri uri = Uri.parse(url);

        // The client credentials may be present in every type of redirect URL.
        String clientUuid = uri.getQueryParameter("user_client_uuid");
        String clientSecret = uri.getQueryParameter("user_client_secret");
        // Credentials are added only when present. A missing parameter adds no key rather than a
        // null value.
        if (clientUuid != null) {
            hashMap.put(ApplicationSettings.Key.CCR_CLIENT_UUID, clientUuid);
        }
        if (clientSecret != null) {
            hashMap.put(ApplicationSettings.Key.CCR_CLIENT_PASSWORD, clientSecret);
        }

        // Reset the sign-in flags
        hashMap.put(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING, false);
        hashMap.put(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL, false);

        // In this state no further parameters are required. The result is just the credentials and
        // the two cleared sign-in flags.
        if (state == SafeLoginCommon.SafeLoginState.STATE_UPGRADE_TO_GET_CCR_CREDENTIALS) {
            return hashMap;
        }

        // Get the other data
        String activationCode = uri.getQueryParameter("shared_secret");
        String subscriptionUuid = uri.getQueryParameter("user_uuid");
        String licenseUuid = uri.getQueryParameter("license_uuid");
        String userName = uri.getQueryParameter("profile_name");
        String userType = uri.getQueryParameter("profile_user_type");
        String deviceName = uri.getQueryParameter("device_name");

        // User and license uuids are required; the activation code may only be missing on upgrade or user switch
        if (subscriptionUuid == null ||
            licenseUuid == null ||
            (activationCode == null) && (state != SafeLoginCommon.SafeLoginState.STATE_UPGRADE &&
                                         state != SafeLoginCommon.SafeLoginState.STATE_SWITCH_USER)) {
            // Missing required data, could not create settings
            Object[] objects = {activationCode, subscriptionUuid, licenseUuid};
            // A new empty map is returned, so the credentials and cleared flags gathered above are
            // dropped as well.
            return new HashMap<>();
        }

        // On upgrade or user switch the code may be absent. In that case no activation code key is
        // added at all.
        if (activationCode != null) {
            hashMap.put(ApplicationSettings.Key.SAFE_ACTIVATION_CODE, UiHelper.formatActivationCode(activationCode));
        }

        // When switching user, the browsing history should be cleared
        if (state == SafeLoginCommon.SafeLoginState.STATE_SWITCH_USER) {
            hashMap.put(ApplicationSettings.Key.SHOULD_CLEAR_BROWSING_HISTORY, Boolean.TRUE);
        }

        // Set license and user uuid
        hashMap.put(ApplicationSettings.Key.SAFE_LICENSE_UUID, licenseUuid);
        hashMap.put(ApplicationSettings.Key.SAFE_USER_UUID, subscriptionUuid);

        // Null checks for some data
        if (userName != null) {
            hashMap.put(ApplicationSettings.Key.SAFE_PROFILE_NAME, userName);
        }
        if (userType != null) {
            // Stores true only for "CHILD", ignoring case. Any other value stores false, and a
            // missing parameter adds no key.
            hashMap.put(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD, userType.equalsIgnoreCase("CHILD"));
        }
        if (deviceName != null) {
            hashMap.put(ApplicationSettings.Key.SAFE_DEVICE_NAME, deviceName);
        }

        return hashMap;
    }
}
