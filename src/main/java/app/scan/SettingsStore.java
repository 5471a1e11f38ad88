/*
 * Declares the contract for storing application control state: flags and integer values keyed by
 * Setting, per-app policies, usage and last-used dates, and weekly DaySchedule entries. It also
 * covers curfew queries against a Calendar and listeners for setting changes and enabled-state
 * changes. AppPolicy defines integer codes that fromCode maps back to constants.
 */
package app.scan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores application control settings and application data.
 */
public interface SettingsStore {
    boolean addChangeListener(ChangeListener<Setting> listener);
    
    boolean isEnabled(Setting setting);
    
    void setSettingFlag(Setting setting, boolean on);
    
    /**
     * Unlike addChangeListener, this takes a raw ChangeListener, so it accepts a listener of any
     * type parameter.
     */
    boolean removeChangeListener(ChangeListener listener);
    
    boolean isUpdateNeeded();
    
    void save();
    
    boolean confirmConsent(boolean enabled);
    
    boolean isAppUnlisted(String packageName);
    
    boolean isTimeLimitsEnabled();
    
    void addListener(StateChangeListener listener);
    
    /**
     * @param enabled Whether to enable Application Control.
     */
    void setAppControlEnabled(boolean enabled);
    
    void forgetApp(String packageName);
    
    void setAppPolicy(String packageName, SettingsStore.AppPolicy policy);
    
    void removeListener(StateChangeListener listener);
    
    void setTimeLimitsEnabled(boolean timeLimitsEnabled);
    
    void applySettings(Map<Setting, Object> settings);
    
    int getSecondsUntilCurfew(Calendar calendar);
    
    boolean isInitialized();
    
    int getCurfewEnd(Calendar calendar);
    
    Set<String> getAllAppNames();
    
    int countAppsWithPolicy(SettingsStore.AppPolicy policy);
    
    void setAdHocTime(int adHocTime);
    
    int getAdHocTime();
    
    ArrayList<String> getAppsList(boolean includeSystem);
    
    SettingsStore.AppPolicy getAppPolicy(String upperCase, String packageName);
    
    /**
     * @param disallowNew Whether to disallow new apps.
     */
    void setBlockNewApps(boolean disallowNew);
    
    void saveDaySchedule(DaySchedule day);
    
    void setSettingValue(Setting setting, int value);
    
    boolean isInCurfew(Calendar calendar);
    
    void assignDefaultPolicy(String packageName);
    
    Set<String> getPackageNames();
    
    boolean isAppControlActive(Context c);
    
    List<String> getAlwaysAllowedApps();
    
    Set<String> getTrackedApps();
    
    /**
     * AppControlHandler passes its default policy for unknown apps as the second argument.
     */
    void setAppPolicies(Map<String, AppPolicy> map, AppPolicy policy);
    
    int getSettingValue(Setting key);
    
    DaySchedule getDaySchedule(int day);
    
    int getTimeLeftToday();
    
    Date getDateOf(String packageName);
    
    void setLastUsed(String packageName, Date date);
    
    boolean isRefreshForced();
    
    int getAppUsage(String packageName);
    
    List<PackageInfo> getInstalledPackages();
    
    int getTotalUsage();
    
    void reset();
    
    /**
     * Each policy carries a distinct integer code: BasedOnCategory is -1 and the others are 0 to
     * 2, so the codes work as unique lookup keys.
     */
    public static enum AppPolicy {
        BasedOnCategory(-1),
        BlockAlways(0),
        AllowAlways(1),
        AllowWithTimeLimits(2);

        private static final SparseArray<AppPolicy> policyByCode;

        static {
            // Filled once when the enum class initializes, mapping each code to its constant in an
            // Android SparseArray keyed by int.
            policyByCode = new SparseArray<SettingsStore.AppPolicy>();
            for(AppPolicy p : AppPolicy.values()) {
                policyByCode.put(p.code, p);
            }
        }

        private AppPolicy(int code) {
            this.code = code;
        }

        public static AppPolicy fromCode(int code) {
            AppPolicy ret = policyByCode.get(code);
            // Unknown codes fall back to BasedOnCategory: fromCode(2) gives AllowWithTimeLimits,
            // while fromCode(5) gives BasedOnCategory, as fromCode(-1) does.
            return (ret == null) ? AppPolicy.BasedOnCategory : ret;
        }

        /**
         * Visible only within app.scan; fromCode turns it back into a constant.
         */
        final int code;
    }
    
    void load();
    
    boolean resetUsageIfNewDay();
    
    void setUsage(String packageName, int duration);
}
