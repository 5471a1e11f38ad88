/*
 * Supplies the default value of each app-control setting to a read-only key store, built with the
 * application instance and a fixed identifier string. Application control, time limits, forced
 * refresh, malfunction status, consent, remote control and removal of uninstalled apps all start
 * off. Ad hoc time starts at 0, the settings version at 1, and new apps start blocked.
 */
package app.scan;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.HashMap;

final class DefaultAppControlSettings extends ReadOnlyKeyStore<Setting> {
    DefaultAppControlSettings() {
        super(MobileSecurityApplication.getInstance(), "42c9cb94-d5a8-49a6-82a1-2c158122edbc", new HashMap<Setting, Object>() {
            {
                put(Setting.SETTINGS_VERSION, Integer.valueOf(1));
                MobileSecurityApplication.getInstance();
                put(Setting.APPLICATION_CONTROL_ENABLED, Boolean.valueOf(isApplicationControlEnabledByDefault()));
                put(Setting.TIME_LIMITS_ENABLED, Boolean.FALSE);
                put(Setting.FORCE_REFRESH_APPS, Boolean.FALSE);
                put(Setting.AD_HOC_TIME, Integer.valueOf(0));
                put(Setting.MALFUNCTION_STATUS, Boolean.FALSE);
                put(Setting.BLOCK_NEW_APPS, Boolean.TRUE);
                put(Setting.HAS_APP_CONTROL_CONSENT, Boolean.FALSE);
                put(Setting.REMOTE_APP_CONTROL_ENABLED, Boolean.FALSE);
                put(Setting.REMOVE_UNINSTALLED_APPLICATIONS_FROM_DATABASE, Boolean.FALSE);
            }
        });
    }

    private static boolean isApplicationControlEnabledByDefault() {
        return false;
    }
}
