/*
 * Holds the application's persistent settings as a keyed store with defaults. The Key enum gives
 * each setting an integer code, read through getKey. The private constructor registers defaults
 * for the keys it lists, then calls putDefault on four keys with different values and checks the
 * key codes. isBatchEditing returns the lazily created singleton and, on first creation, migrates
 * and deletes the legacy settings database. saveSharedPassword writes the password, salt and type
 * in one batch.
 */
package com.telteno.ms.settings;

import android.os.Build;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import app.scan.ActivationState;
import app.scan.CodeHolder;
import app.scan.ReadOnlyKeyStore;
import app.scan.ServerTimeClock;

public class ApplicationSettings extends ReadOnlyKeyStore<ApplicationSettings.Key> {

    /**
     * Time zero. Every Date default registered below is this same instance, either directly or
     * through the alias fields.
     */
    public static final Date EPOCH = new Date(0);

    private static final Date defaultLastUpdateDate = EPOCH;

    private static final Date defaultAntivirusUpdateDate = EPOCH;

    private static final Date defaultLastFullScanDate =
            defaultAntivirusUpdateDate;

    /**
     * Formats a time as hours and minutes in the default time zone. When the clock's timeOffset is
     * not -1000, that field is used as the millisecond time; otherwise the device time is used, so
     * 14:05 local gives "14:05".
     */
    public static String getScanTime() {
        DateFormat scanTimeFormat = new SimpleDateFormat("HH:mm");
        ServerTimeClock clock = ServerTimeClock.getInstance();
        return scanTimeFormat.format(
                clock.timeOffset != -1000L ?
                        new Date(clock.timeOffset) :
                        new Date());
    }

    public class ScanFrequency {}

    public class UpdateServiceType {}

    /**
     * Both scheduled times chain back to EPOCH through these aliases, as the last full scan date
     * does.
     */
    private static final Date defaultScheduledUpdateTime = defaultAntivirusUpdateDate;

    private static final Date defaultScheduledPromotionTime = defaultScheduledUpdateTime;

    /**
     * The ordinals are DISABLED 0, NATIVE 1 and NOT_SUPPORTED 2; only the ordinal is stored under
     * BROWSER_PLUGIN.
     */
    public enum BrowserPluginMode {
        DISABLED,
        NATIVE,
        NOT_SUPPORTED
    }

    /**
     * The defaults map stores OWN_OPERATOR_ONLY itself under NETWORK_TO_USE, while putDefault
     * later passes 0, the ordinal of ALL_OPERATORS.
     */
    public enum NetworkToUseType {
        ALL_OPERATORS,
        OWN_OPERATOR_ONLY
    }

    /**
     * getKey returns each key's code. The codes are not contiguous: 4, 19, 20, 25, 26 and 35 have
     * no key.
     */
    public enum Key implements CodeHolder {
        ENABLE_BROWSING_PROTECTION(
                0),
        IS_INITIAL_EULA_ACCEPTED(
                1),
        NETWORK_TO_USE(
                2),
        LAST_UPDATE_DATE(
                3),
        LAST_ANTIVIRUS_DATABASE_UPDATE_DATE(
                5),
        SCHEDULED_UPDATE_TIME(
                6),
        SCHEDULED_PROMOTION_TIME(
                7),
        LONG_SUBSCRIPTION_NUMBER(
                8),
        PENDING_UPDATE(
                9),
        SOFTWARE_UPDATE_PACKAGE_PATH(
                10),
        LAST_FULL_SCAN_DATE(
                11),
        VIRUS_SCAN_UPON_INSTALLATION(
                12),
        VIRUS_SCAN_UPON_STORAGE_MOUNTED(
                13),
        SDCARD_CONTAINS_INFECTIONS(
                14),
        SCHEDULED_SCAN(
                15),
        SCAN_FREQUENCY(
                16),
        SCAN_DAY(
                17),
        SCAN_TIME(
                18),
        PROMOTION_MESSAGE_URL_LAUNCHED(
                21),
        SHARED_MASTER_PASSWORD(
                22),
        INFECTION_STATUS(
                23),
        SMS_CONFIRMED_SUBSCRIPTION_PENDING_REQUEST(
                24),
        REMOTE_SETTING_FILE_VERSION(
                27),
        SHARED_MASTER_PASSWORD_TYPE(
                28),
        SHARED_MASTER_PASSWORD_SALT(
                29),
        FCM_CLIENT_ID(
                30),
        FCM_REGISTRATION_APP_VERSION(
                31),
        APP_VERSION(
                32),
        BROWSER_PLUGIN(
                33),
        SCAN_STARTED(
                34),
        EMAIL_ADDRESS(
                36),
        TRACKING_ALLOWED(
                37),
        RATE_AND_REVIEW_REQUEST_STATUS(
                38),
        IS_BOOT_SCAN_ENABLED(
                39),
        SAFE_ACTIVATION_CODE(
                40),
        SAFE_USER_UUID(
                41),
        EXPIRED_DIALOG_LAST_SHOWN_DATE(
                42),
        LAST_KNOWN_OS_API_VERSION(
                43),
        APP_NOTIFICATIONS(
                44),
        UI_LAUNCHED_ON_EXPIRATION_COUNT(
                45),
        AV_DATA_USAGE(
                46),
        SAFE_LICENSE_UUID(
                47),
        DEPRECATED_BLOCK_NEW_APPS(
                48),
        PUSH_CLIENT_ID(
                49),
        WIFI_WARN_NOTIFICATION_SHOWN_PER_DAY_COUNT(
                50),
        CCR_CLIENT_UUID(
                51),
        CCR_CLIENT_PASSWORD(
                52),
        SCHEDULED_SCAN_PENDING(
                53),
        IS_SAFE_USER_PROFILE_TYPE_CHILD(
                54),
        SAFE_DEVICE_NAME(
                55),
        SAFE_PROFILE_NAME(
                56),
        CUSTOM_TERM_ACCEPTANCE(
                57),
        CONFIGURED_WIFI_NETWORKS_COUNT(
                58),
        USER_ENABLED_ACCESSIBILITY_ONCE(
                59),
        HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING(60),
        SHOULD_CLEAR_BROWSING_HISTORY(
                61),
        LAST_COSMOS_SETTINGS_CHECK_DATE(
                62),
        IS_DEVICE_COMPLIANCE_NOTE_SHOWN(
                63),
        CONFIGURED_WIFI_NETWORK_SSIDS(
                64),
        SETTINGS_VERSION(
                65),
        HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL(
                66),
        TENANT_ID(
                67),
        IS_TENANT_ID_PROVISIONING_NEEDED(68),
        CURRENT_SYSTEM_TIME_OFFSET_TO_REAL_TIME(69),
        ACCEPTED_EULA_VERSION(
                70),
        LATEST_EULA_VERSION(
                71),

        OPEN_SETTINGS_AFTER_OREO_UPDATE(
                72),
        BACKGROUND_RESTRICTION_NOTIFICATION_SHOWN(
                73),
        HUAWEI_ULTRA_BATTERY_SHOWN_TIME(
                74),
        PREVIOUS_HEART_BEAT(75),
        LOCATION_PERMISSION_SKIPPED(76);

        private final int code;

        Key(int code) {
            this.code = code;
        }

        @Override
        public final int getKey() {
            return code;
        }
    }

    /**
     * Stored as an ordinal under SHARED_MASTER_PASSWORD_TYPE (DEFAULT 0, REMOTE_SETTINGS_FORMAT
     * 1), so reordering these constants changes what saved numbers mean.
     */
    enum SharedPasswordType {
        PASSWORD_TYPE_DEFAULT,
        PASSWORD_TYPE_REMOTE_SETTINGS_FORMAT
    }

    /**
     * Its ordinal, not the constant itself, becomes the BROWSER_PLUGIN default, so NATIVE gives 1.
     */
    private static BrowserPluginMode defaultBrowserPlugin = BrowserPluginMode.NATIVE;

    /**
     * Volatile so that the double-checked creation in isBatchEditing publishes a fully built
     * instance to other threads.
     */
    private static volatile ApplicationSettings instance = null;

    private ApplicationSettings() {
        super(MobileSecurityApplication.getInstance(),
                "1a363135-3b50-43d7-af8a-0b2ded4e6cb9",
                new HashMap<Key, Object>() {{
                    put(Key.ENABLE_BROWSING_PROTECTION, false);
                    put(Key.PENDING_UPDATE, 0);
                    put(Key.IS_INITIAL_EULA_ACCEPTED, false);
                    put(Key.NETWORK_TO_USE,
                            NetworkToUseType.OWN_OPERATOR_ONLY);
                    put(Key.LAST_UPDATE_DATE, defaultLastUpdateDate);
                    put(Key.SCHEDULED_UPDATE_TIME, defaultScheduledUpdateTime);
                    put(Key.SCHEDULED_PROMOTION_TIME, defaultScheduledPromotionTime);
                    put(Key.LONG_SUBSCRIPTION_NUMBER, "");
                    put(Key.SOFTWARE_UPDATE_PACKAGE_PATH, "");
                    put(Key.LAST_FULL_SCAN_DATE, defaultLastFullScanDate);
                    put(Key.VIRUS_SCAN_UPON_INSTALLATION, false);
                    put(Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED, false);
                    put(Key.SDCARD_CONTAINS_INFECTIONS, false);
                    put(Key.PROMOTION_MESSAGE_URL_LAUNCHED, false);
                    put(Key.SHARED_MASTER_PASSWORD, null);
                    put(Key.SCHEDULED_SCAN, false);
                    put(Key.SCAN_FREQUENCY, 2);
                    put(Key.SCAN_DAY, 6);
                    // The scan-time default is computed once, when the singleton is built, not
                    // each time it is read.
                    put(Key.SCAN_TIME, getScanTime());
                    put(Key.INFECTION_STATUS, false);
                    put(Key.LAST_ANTIVIRUS_DATABASE_UPDATE_DATE, defaultAntivirusUpdateDate);
                    put(Key.REMOTE_SETTING_FILE_VERSION, null);
                    put(Key.SHARED_MASTER_PASSWORD_TYPE, SharedPasswordType.PASSWORD_TYPE_DEFAULT.ordinal());
                    put(Key.SHARED_MASTER_PASSWORD_SALT, null);
                    put(Key.FCM_CLIENT_ID, null);
                    put(Key.FCM_REGISTRATION_APP_VERSION, null);
                    put(Key.APP_VERSION, 0);
                    put(Key.BROWSER_PLUGIN, defaultBrowserPlugin.ordinal());
                    put(Key.SCAN_STARTED, false);
                    put(Key.EMAIL_ADDRESS, null);
                    put(Key.TRACKING_ALLOWED, false);
                    put(Key.RATE_AND_REVIEW_REQUEST_STATUS, 0);
                    put(Key.IS_BOOT_SCAN_ENABLED, false);
                    put(Key.SAFE_ACTIVATION_CODE, null);
                    put(Key.SAFE_USER_UUID, null);
                    put(Key.EXPIRED_DIALOG_LAST_SHOWN_DATE, EPOCH);
                    // Captures the device's SDK level at the time the singleton is constructed.
                    put(Key.LAST_KNOWN_OS_API_VERSION, Build.VERSION.SDK_INT);
                    put(Key.APP_NOTIFICATIONS, FsmsNotification.getAllFlags());
                    put(Key.UI_LAUNCHED_ON_EXPIRATION_COUNT, 0);
                    put(Key.AV_DATA_USAGE, 0);
                    put(Key.SAFE_LICENSE_UUID, null);
                    put(Key.DEPRECATED_BLOCK_NEW_APPS, true);
                    put(Key.PUSH_CLIENT_ID, null);
                    put(Key.WIFI_WARN_NOTIFICATION_SHOWN_PER_DAY_COUNT, 0);
                    put(Key.CCR_CLIENT_UUID, null);
                    put(Key.CCR_CLIENT_PASSWORD, null);
                    put(Key.SCHEDULED_SCAN_PENDING, false);
                    put(Key.IS_SAFE_USER_PROFILE_TYPE_CHILD, false);
                    put(Key.SAFE_DEVICE_NAME, null);
                    put(Key.SAFE_PROFILE_NAME, null);
                    put(Key.CUSTOM_TERM_ACCEPTANCE, true);
                    put(Key.LAST_COSMOS_SETTINGS_CHECK_DATE, EPOCH);
                    put(Key.SETTINGS_VERSION, 1);
                    ActivationState.getInstance();
                    put(Key.TENANT_ID, "666");
                    ActivationState.getInstance();
                    put(Key.IS_TENANT_ID_PROVISIONING_NEEDED, false);
                    put(Key.BACKGROUND_RESTRICTION_NOTIFICATION_SHOWN, ApplicationSettings.EPOCH);
                    // These two defaults are Long values rather than Dates.
                    put(Key.HUAWEI_ULTRA_BATTERY_SHOWN_TIME, 0L);
                    put(Key.PREVIOUS_HEART_BEAT, -1L);
                    put(Key.LOCATION_PERMISSION_SKIPPED, false);
                }});
        MobileSecurityApplication.getInstance();
        // These four keys already have map defaults; here NETWORK_TO_USE is given 0, and the three
        // booleans are given true instead of false.
        putDefault(Key.NETWORK_TO_USE, 0);
        putDefault(Key.ENABLE_BROWSING_PROTECTION, true);
        putDefault(Key.VIRUS_SCAN_UPON_INSTALLATION, true);
        putDefault(Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED, true);
        hasUniqueKeys(ApplicationSettings.Key.values());
    }

    /**
     * Returns the shared instance, creating it on the first call under the class lock. The legacy
     * migration runs only during that creation, and only when the database list contains
     * FsmsSettings.db.
     */
    public static ApplicationSettings isBatchEditing() {
        if (instance == null) {
            synchronized (ApplicationSettings.class) {
                if (instance == null) {
                    instance = new ApplicationSettings();
                    // Migrate settings from the legacy database and remove it afterwards
                    if (Arrays.asList(MobileSecurityApplication.getInstance().databaseList()).contains("FsmsSettings.db")) {
                        OldApplicationSettings oldApplicationSettings = OldApplicationSettings.getInstance();
                        // The legacy database is migrated, closed and then deleted, so later
                        // creations find no legacy database and the migration is not repeated.
                        oldApplicationSettings.migrate();
                        oldApplicationSettings.close();
                        MobileSecurityApplication.getInstance().deleteDatabase("FsmsSettings.db");
                    }

                }
            }
        }
        return instance;
    }

    /**
     * Writes the password and salt, then switches the type to REMOTE_SETTINGS_FORMAT, all between
     * beginBatchEdit and notifyPendingChanges. Any exception cancels the batch and returns false;
     * otherwise the method returns true.
     */
    final boolean saveSharedPassword(String encryptedSharedPassword, String salt) {
        boolean commitResult = true;
        beginBatchEdit();
        try {
            storeValue(Key.SHARED_MASTER_PASSWORD, encryptedSharedPassword);
            storeValue(Key.SHARED_MASTER_PASSWORD_SALT, salt);
            putInt(Key.SHARED_MASTER_PASSWORD_TYPE, SharedPasswordType.PASSWORD_TYPE_REMOTE_SETTINGS_FORMAT.ordinal());
            notifyPendingChanges();
        } catch (Exception e) {
            cancelBatchEdit();
            commitResult = false;
        }
        return commitResult;
    }

}
