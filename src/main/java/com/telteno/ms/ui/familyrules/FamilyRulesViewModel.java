/*
 * Holds the SettingsStore that the family rules fragment reads and supplies helpers around it.
 * Static methods check sign-in flags in ApplicationSettings' secure storage and start the login
 * flow or the always-allowed apps activity. Instance methods format time limits and schedule
 * ranges with the application's string resources. The one-argument constructor takes the store
 * from ProtectionManager's engine; the two-argument one uses whatever store is passed in.
 */
package com.telteno.ms.ui.familyrules;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.AndroidViewModel;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.concurrent.TimeUnit;

import app.scan.ActivationState;
import app.scan.DaySchedule;
import app.scan.SafeLoginLauncher;
import app.scan.SecureStorage;
import app.scan.Setting;
import app.scan.SettingsStore;
import app.scan.TimeRange;
import app.scan.ProtectionManager;

public class FamilyRulesViewModel extends AndroidViewModel {

    /**
     * Package-private so the fragment can query schedules, policies and curfew directly.
     */
    final SettingsStore rules;

    public FamilyRulesViewModel(Application context) {
        super(context);
        rules = ProtectionManager.getInstance().getEngine();
    }

    public FamilyRulesViewModel(Application context, SettingsStore engine) {
        super(context);
        rules = engine;
    }

    static void openSafeDigiSettings(Context context){
        SafeLoginLauncher.startLoginFlow(context);
    }

    static void openAlwaysAllowedApps(Context context){
        Intent intent = new Intent(context, AlwaysAllowedAppsActivity.class);
        context.startActivity(intent);
    }

    static boolean isChildProfileSignedIn() {
        final SecureStorage secureStorage = ApplicationSettings.isBatchEditing();
        // True only when the parental sign-in flag and the child profile type flag are both set.
        return secureStorage.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)
                && secureStorage.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD);
    }

    static boolean isRemoteAppControlSignedIn() {
        return ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL);
    }

    final boolean isAppControlEnabled(){
        // App control counts as enabled only when remote app control is on and consent has been
        // given.
        return rules.isEnabled(Setting.REMOTE_APP_CONTROL_ENABLED) && rules.isEnabled(Setting.HAS_APP_CONTROL_CONSENT);
    }

    static boolean enableParentalControl() {
        // Reloads parental settings from file and touches ActivationState, then returns true.
        ParentalControlSettings.loadFromFile();
        ActivationState.getInstance();
        return true;
    }

    final String formatTimeLimit(int timeLimitMillis) {
        Context context = getApplication();
        // Whole hours and leftover minutes: 5,400,000 ms gives the hours-and-minutes text (1, 30),
        // 3,600,000 gives the hours text, 1,800,000 gives the minutes text, and anything under one
        // minute returns null.
        int hoursToGo = (int) TimeUnit.MILLISECONDS.toHours(timeLimitMillis);
        int minutesToGo = (int) (TimeUnit.MILLISECONDS.toMinutes(timeLimitMillis) - TimeUnit.HOURS.toMinutes(hoursToGo));
        return hoursToGo > 0
                ? minutesToGo > 0
                ? context.getString(R.string.policy_setup_parameters_time_limit_hours_and_minutes, hoursToGo, minutesToGo)
                : context.getString(R.string.policy_setup_parameters_time_limit_hours, hoursToGo)
                : minutesToGo > 0
                ? context.getString(R.string.policy_setup_parameters_time_limit_minutes, minutesToGo)
                : null;
    }

    final String getRuleSummary(DaySchedule schedule) {
        // Returns null when there are no ranges. One range uses its own start and end; two ranges
        // use the second range's start with the first range's end; with more ranges, start stays 0
        // and end comes from the first range.
        if (schedule.ranges == null || schedule.ranges.size() == 0)
            return null;

        int startTime = 0;
        if (schedule.ranges.size() == 1) {
            startTime = schedule.ranges.get(0).startTime;
        } else if (schedule.ranges.size() == 2) {
            startTime = schedule.ranges.get(1).startTime;
        } else {
            schedule.ranges.size();
        }

        int endTime = schedule.ranges.get(0).endTime;
        return TimeRange.format(getApplication(), startTime, endTime);
    }
}
