/*
 * Turns the merged Cosmos time and application values into stored settings. buildDaySchedules
 * makes seven DaySchedules, and handleValues saves the time-limits flag and each schedule. If the
 * user consented, buildAppPolicies maps packages to policies; otherwise a fixed allow-all setup is
 * used. applyAppControl then writes the policies and two flags. Every write goes through the
 * engine SettingsStore obtained from ProtectionManager.
 */
package app.scan;

import com.telteno.applicationcontrol.InvalidParameterException;
import com.telteno.ms.cosmos.CosmosMergedValues;
import com.telteno.ms.cosmos.ICosmosValuesHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Applies merged Cosmos values to the engine's SettingsStore. Day schedules are written first, and
 * app policies only after all seven days have been built without error.
 */
public final class AppControlHandler implements ICosmosValuesHandler {
    /**
     * {@inheritDoc}
     * Returns false in case of error.
     */
    @Override
    public final boolean handleValues(CosmosMergedValues cosmosSettings) {
        // Null here means some day value failed validation. Nothing is stored in that case and
        // false is returned.
        Map<String, DaySchedule> daySchedules = buildDaySchedules(cosmosSettings.common.time);
        
        // Consent is read before any write below, so saving time limits cannot change which branch
        // is taken.
        boolean hasConsent = ProtectionManager.getInstance().getEngine().isEnabled(Setting.HAS_APP_CONTROL_CONSENT);
        
        // With a null map nothing is written at all, not even the time-limits flag.
        if (daySchedules != null) {
            
            boolean timeLimitsEnabled = cosmosSettings.common.time.enabled;
            SettingsStore settings = ProtectionManager.getInstance().getEngine();
            
            // The flag is stored before any schedule, even when both quota and curfew are
            // disabled.
            settings.setTimeLimitsEnabled(timeLimitsEnabled);
            
            // HashMap iteration has no fixed order, so the seven schedules are saved in no
            // particular weekday order.
            for (Map.Entry<String, DaySchedule> entry: daySchedules.entrySet()) {
                settings.saveDaySchedule(entry.getValue());
            }
            
            // The consent read earlier decides between the server policies and the fixed allow-all
            // setup.
            if (hasConsent) {
                Map<String, SettingsStore.AppPolicy> appPolicies = buildAppPolicies(cosmosSettings.common.applications);
                // The day schedules are already saved at this point, and returning false does not
                // undo them.
                if (appPolicies == null) {
                    return false;
                }
                boolean allow_unknown = cosmosSettings.common.applications.control.allow_unknown;
                // The same allow_unknown value also sets BLOCK_NEW_APPS to its inverse in
                // applyAppControl, so the default policy and the flag always agree.
                SettingsStore.AppPolicy defaultPolicy = allow_unknown ? SettingsStore.AppPolicy.AllowWithTimeLimits : SettingsStore.AppPolicy.BlockAlways;
                // Example: allow_unknown false gives default BlockAlways and BLOCK_NEW_APPS true.
                // control.enabled becomes REMOTE_APP_CONTROL_ENABLED. The result is true, since
                // applyAppControl always returns true.
                return applyAppControl(cosmosSettings.common.applications.control.enabled, appPolicies, defaultPolicy, allow_unknown);
            } else {
                // Without consent, server app policies are ignored: the map is empty, the default
                // is AllowWithTimeLimits, new apps are allowed and remote app control is turned
                // off.
                Map<String, SettingsStore.AppPolicy> policies = new HashMap<String, SettingsStore.AppPolicy>();
                SettingsStore.AppPolicy defaultPolicy = SettingsStore.AppPolicy.AllowWithTimeLimits;
                boolean allow_unknown = true;
                // Both branches end in applyAppControl, so once the schedules were valid the
                // method can only fail through a null policy map.
                return applyAppControl(false, policies, defaultPolicy, allow_unknown);
            }
        } else {
            return false;
        }
    }
    /**
     * Constructs DaySchedules out of CosmosSettings.common.Time.
     */
    private static Map<String, DaySchedule> buildDaySchedules(CosmosMergedValues.Common.Time cosmosTime) {
        try {
            // All seven days are always present. A day absent from quota or curfew keeps the
            // DaySchedule(int) defaults: full-day limit, no ranges, disabled.
            Map<String, DaySchedule> daySchedules = new HashMap<String, DaySchedule>(7);
            // Keys are lowercase English day names, and the quota and curfew lookups below use the
            // same keys. Each schedule is built with the matching Calendar day constant.
            daySchedules.put("sunday", new DaySchedule(Calendar.SUNDAY));
            daySchedules.put("monday", new DaySchedule(Calendar.MONDAY));
            daySchedules.put("tuesday", new DaySchedule(Calendar.TUESDAY));
            daySchedules.put("wednesday", new DaySchedule(Calendar.WEDNESDAY));
            daySchedules.put("thursday", new DaySchedule(Calendar.THURSDAY));
            daySchedules.put("friday", new DaySchedule(Calendar.FRIDAY));
            daySchedules.put("saturday", new DaySchedule(Calendar.SATURDAY));
            
            // With quota disabled as a whole, no day gets a limit, whatever the per-day flags say.
            if (cosmosTime.quota.enabled) {
                for (Map.Entry<String, DaySchedule> entry: daySchedules.entrySet()) {
                    CosmosMergedValues.Common.Time.Quota.QuotaDay day = cosmosTime.quota.getDay(entry.getKey());
                    // A quota day that is disabled keeps the default limit and stays disabled.
                    if (day != null && day.enabled) {
                        DaySchedule schedule = entry.getValue();
                        // Converts to milliseconds, e.g. 7200 becomes 7,200,000 (two hours). A
                        // duration over 86,400 makes setDailyLimit throw, and the whole result
                        // becomes null.
                        schedule.setDailyLimit(1000 * day.duration);
                        // day.enabled is true inside this branch, so this line always enables the
                        // schedule.
                        schedule.enabled = day.enabled;
                    }
                }
            }
            // Curfew is applied independently of quota. Only the presence of a day decides, with
            // no per-day enabled check here.
            if (cosmosTime.curfew.enabled) {
                for (Map.Entry<String, DaySchedule> entry: daySchedules.entrySet()) {
                    CosmosMergedValues.Common.Time.Curfew.CurfewDay day = cosmosTime.curfew.getDay(entry.getKey());
                    if (day != null) {
                        // A present day with no ranges still calls setRanges, with an empty list.
                        ArrayList<TimeRange> timeRangeList = new ArrayList<TimeRange>();
                        for (CosmosMergedValues.Common.Time.Curfew.CurfewDay.Range range: day.ranges) {
                            // from and until are passed as they stand, unlike the quota duration,
                            // which is scaled.
                            timeRangeList.add(new TimeRange(range.from, range.until));
                        }
                        DaySchedule schedule = entry.getValue();
                        // setRanges sorts and validates the list. Overlapping ranges throw, which
                        // also makes the whole result null.
                        schedule.setRanges(timeRangeList);
                    }
                }
            }
            // Quota and curfew edit the same DaySchedule objects, so one day can carry both a
            // limit and ranges.
            return daySchedules;
        } catch (InvalidParameterException e) {
            // Only InvalidParameterException is caught. Any other exception leaves handleValues
            // unhandled.
            return null;
        }
    }
    /**
     * Always returns true. Policies are set first, then BLOCK_NEW_APPS as the inverse of
     * allow_unknown, then REMOTE_APP_CONTROL_ENABLED.
     */
    private static boolean applyAppControl(
            boolean enabled,
            Map<String, SettingsStore.AppPolicy> appPolicies,
            SettingsStore.AppPolicy defaultPolicy,
            boolean allow_unknown) {
        SettingsStore settings = ProtectionManager.getInstance().getEngine();
        settings.setAppPolicies(appPolicies, defaultPolicy);
        settings.setSettingFlag(Setting.BLOCK_NEW_APPS, !allow_unknown);
        settings.setSettingFlag(Setting.REMOTE_APP_CONTROL_ENABLED, enabled);
        return true;
    }
    /**
     * Constructs AppPolicies out of CosmosSettings.common.Applications.
     */
    private static Map<String, SettingsStore.AppPolicy> buildAppPolicies(CosmosMergedValues.Common.Applications applications) {
        // A new map is filled on each call and returned only if every entry was read.
        Map<String, SettingsStore.AppPolicy> appPolicies = new HashMap<String, SettingsStore.AppPolicy>();
        try {
            // A disallowed app is BlockAlways only while control is enabled, otherwise
            // AllowWithTimeLimits. An allowed app without a time limit is AllowAlways. If two
            // entries share a packageId, whichever comes later in map iteration wins.
            for (Map.Entry<String, CosmosMergedValues.Common.Applications.Control.ControlApp> entry: applications.control.map.entrySet()) {
                // Examples: allowed false with control off stays AllowWithTimeLimits, and allowed
                // true with time_limited true is also AllowWithTimeLimits.
                SettingsStore.AppPolicy appPolicy = SettingsStore.AppPolicy.AllowWithTimeLimits;
                if (!entry.getValue().allowed) {
                    if (applications.control.enabled) {
                        appPolicy = SettingsStore.AppPolicy.BlockAlways;
                    }
                } else if (!entry.getValue().time_limited) {
                    appPolicy = SettingsStore.AppPolicy.AllowAlways;
                }
                appPolicies.put(entry.getValue().packageId, appPolicy);
            }
            return appPolicies;
        } catch (Exception e) {
            return null;
        }
    }
}
