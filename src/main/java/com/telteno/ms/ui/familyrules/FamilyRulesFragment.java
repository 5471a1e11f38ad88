/*
 * Builds and refreshes the family rules card. onCreateView inflates the layout, tints the progress
 * bar and wires the open icon and the manage-rules row to static launchers on
 * FamilyRulesViewModel. onResume rebuilds the visible state from the view model's SettingsStore
 * each time the screen comes back. With a child profile signed in, it fills in the app-control
 * sections, the always-allowed count, a mode line, rule rows from the Monday and Saturday
 * schedules, today's remaining time and schedule summaries. Otherwise it shows a switch-user link
 * or a cannot-display message. The progressBar field is set in onCreateView and read in onResume,
 * so onCreateView must run first.
 */
package com.telteno.ms.ui.familyrules;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.BaseFeatureView;
import com.telteno.ms.ui.UiHelper;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.scan.ActivationState;
import app.scan.ServerTimeClock;
import app.scan.SettingsStore;

public class FamilyRulesFragment extends BaseFeatureView {

  /**
   * Scoped to this fragment; the instance created in onCreateView is the one onResume reads rules
   * from.
   */
  private FamilyRulesViewModel viewModel;
  /**
   * Kept as a field because onResume changes its visibility and progress after onCreateView has
   * found it.
   */
  private ProgressBar progressBar;

  @Override
  public final String getFeatureKey() {
    return "FamilyRulesFragment";
  }

  @Override
  public final String getScreenName() {
    return "familyrules";
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
    // ViewModelProvider(this) returns the same instance across configuration changes while this
    // fragment lives.
    viewModel = new ViewModelProvider(this).get(FamilyRulesViewModel.class);
    View view = inflater.inflate(R.layout.widget_family_rules_big, parent, false);
    ((ImageView) view.findViewById(R.id.info)).setVisibility(View.GONE);
    ((ImageView) view.findViewById(R.id.icon2)).setVisibility(View.GONE);
    TextView title = view.findViewById(R.id.title);
    title.setText(R.string.family_rules_name);
    requireContext();
    title.setTextColor(0xFF000000);
    requireContext();
    // An opaque ARGB color used only to tint the progress layer below.
    int progressBarColor = 0xFF006CD9;

    progressBar = view.findViewById(R.id.light_progress);
    progressBar.setMax(100);

    // The cast requires the bar's progress drawable to be a LayerDrawable; SRC_IN recolors only
    // the android.R.id.progress layer and leaves the background layer as it is.
    LayerDrawable progressDrawable = (LayerDrawable) progressBar.getProgressDrawable();
    Drawable shape = progressDrawable.findDrawableByLayerId(android.R.id.progress);
    shape.setColorFilter(progressBarColor, PorterDuff.Mode.SRC_IN);

    // The listeners call getActivity at click time, so they use whatever activity hosts the
    // fragment when the tap happens.
    final FamilyRulesFragment fragment = this;
    View openIcon = view.findViewById(R.id.open_icon);
    openIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FamilyRulesViewModel.openSafeDigiSettings(fragment.getActivity());
      }
    });

    View manageRulesButton = view.findViewById(R.id.manage_rules);
    manageRulesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FamilyRulesViewModel.openAlwaysAllowedApps(fragment.getActivity());
      }
    });

    UiHelper.readViewTag(view);
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Both the parental sign-in flag and the child profile flag must be set for the rules layout;
    // otherwise the other-user layout is shown.
    if (FamilyRulesViewModel.isChildProfileSignedIn()) {
      View view = getView();
      view.findViewById(R.id.layout_child_profile).setVisibility(View.VISIBLE);
      view.findViewById(R.id.layout_other_user).setVisibility(View.GONE);

      // Read once and reused for the three app-control sections here and for the disabled-policy
      // section further down, which takes the opposite visibility.
      boolean appControlEnabled = viewModel.isAppControlEnabled();
      view.findViewById(R.id.app_control_section).setVisibility(appControlEnabled ? View.VISIBLE : View.GONE);
      view.findViewById(R.id.manage_rules).setVisibility(appControlEnabled ? View.VISIBLE : View.GONE);
      view.findViewById(R.id.app_control_always_allowed_section).setVisibility(appControlEnabled ? View.VISIBLE : View.GONE);

      // A count of zero selects a string without arguments; any other count, such as 3, is passed
      // as the argument of a format string.
      int allowedAppCount = viewModel.rules.getAlwaysAllowedApps().size();
      String allowedApps = allowedAppCount == 0
              ? viewModel.getApplication().getString(2131755261)
              : viewModel.getApplication().getString(2131755260, allowedAppCount);
      TextView ruleSummary = view.findViewById(R.id.rule_summary);
      ruleSummary.setText(allowedApps);
      // The row is clickable and shows its arrow only when there is at least one app; INVISIBLE
      // keeps the arrow's space so the layout does not shift.
      boolean hasAppsToAllow = viewModel.rules.getAlwaysAllowedApps().size() > 0;
      view.findViewById(R.id.manage_rules).setClickable(hasAppsToAllow);
      view.findViewById(R.id.manage_rules_arrow).setVisibility(hasAppsToAllow ? View.VISIBLE: View.INVISIBLE);

      TextView modeSummary = view.findViewById(R.id.policy_mode);
      int modeTextId;
      // Mode text: without remote app control sign-in, a fixed text; signed in but app control
      // off, one of two texts depending on whether the Monday or Saturday schedule is enabled; app
      // control on, a text only when a day schedule is enabled and at least one app has the
      // AllowWithTimeLimits policy; otherwise 0.
      if (!FamilyRulesViewModel.isRemoteAppControlSignedIn()) {
        modeTextId = 2131755266;
      } else if (!viewModel.isAppControlEnabled()) {
        if (viewModel.rules.getDaySchedule(Calendar.MONDAY).enabled
                || viewModel.rules.getDaySchedule(Calendar.SATURDAY).enabled) {
          modeTextId = 2131755268;
        } else {
          modeTextId = 2131755267;
        }
      } else {
        int timeLimitedApps = viewModel.rules.countAppsWithPolicy(SettingsStore.AppPolicy.AllowWithTimeLimits);
        if ((viewModel.rules.getDaySchedule(Calendar.MONDAY).enabled
                || viewModel.rules.getDaySchedule(Calendar.SATURDAY).enabled) && timeLimitedApps > 0) {
          modeTextId = 2131755269;
        } else {
          modeTextId = 0;
        }
      }
      // 0 means no text, which hides the mode line instead of showing an empty one.
      String mode = modeTextId != 0 ? viewModel.getApplication().getString(modeTextId) : "";
      if (!mode.isEmpty()) {
        modeSummary.setText(mode);
        modeSummary.setVisibility(View.VISIBLE);
      } else {
        modeSummary.setVisibility(View.GONE);
      }
      view.findViewById(R.id.disabled_policy_section).setVisibility(appControlEnabled ? View.GONE : View.VISIBLE);

      boolean mondayEnabled = viewModel.rules.getDaySchedule(Calendar.MONDAY).enabled;
      // Rule row 1 is shown when Monday is enabled, and also when neither day is enabled, because
      // it then carries the fallback text set below.
      view.findViewById(R.id.layout_rule_1).setVisibility((mondayEnabled
              || !(viewModel.rules.getDaySchedule(Calendar.MONDAY).enabled
                      || viewModel.rules.getDaySchedule(Calendar.SATURDAY).enabled)) ? View.VISIBLE : View.GONE);
      boolean saturdayEnabled = viewModel.rules.getDaySchedule(Calendar.SATURDAY).enabled;
      view.findViewById(R.id.layout_rule_2).setVisibility(saturdayEnabled ? View.VISIBLE : View.GONE);
      // Today's weekday is taken from the server-time calendar, so the schedule chosen follows
      // server time, not the device clock.
      Calendar today = ServerTimeClock.getCalendar(viewModel.getApplication());
      boolean todayEnabled = viewModel.rules.getDaySchedule(today.get(Calendar.DAY_OF_WEEK)).enabled;
      // The bar and remaining-time text appear only when today's schedule is enabled and the
      // current server time is outside curfew.
      progressBar.setVisibility(todayEnabled
              && !viewModel.rules.isInCurfew(ServerTimeClock.getCalendar(getActivity())) ? View.VISIBLE : View.GONE);
      view.findViewById(R.id.active_timelimit).setVisibility(todayEnabled
              && !viewModel.rules.isInCurfew(ServerTimeClock.getCalendar(getActivity())) ? View.VISIBLE : View.GONE);

      TextView r1t = view.findViewById(R.id.r1t);
      TextView r1n = view.findViewById(R.id.r1n);

      // With neither day enabled, the time field is hidden and the name field gets the fallback
      // text.
      if (!(viewModel.rules.getDaySchedule(Calendar.MONDAY).enabled
              || viewModel.rules.getDaySchedule(Calendar.SATURDAY).enabled)) {
        r1t.setVisibility(View.GONE);
        r1n.setText(R.string.family_rule_thru_t);
      } else {
        if (mondayEnabled) {
          r1t.setText(viewModel.formatTimeLimit(viewModel.rules.getDaySchedule(Calendar.MONDAY).dailyLimit));
          r1t.setVisibility(View.VISIBLE);
          r1n.setText(R.string.family_rule_of_weekday);
        }
        if (saturdayEnabled) {
          TextView saturday = view.findViewById(R.id.rs);
          saturday.setText(viewModel.formatTimeLimit(viewModel.rules.getDaySchedule(Calendar.SATURDAY).dailyLimit));
        }

        if (todayEnabled) {
          TextView activeTimeLimit = view.findViewById(R.id.active_timelimit);
          int remainingTime = viewModel.rules.getTimeLeftToday();
          long remainingMillis = remainingTime;
          // Splits the remaining milliseconds into whole hours and leftover minutes; for example
          // 5,400,000 ms gives 1 hour and 90 - 60 = 30 minutes. Seconds are dropped, so anything
          // under a minute counts as no time left.
          int hours = (int) TimeUnit.MILLISECONDS.toHours(remainingMillis);
          int minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(remainingMillis) - TimeUnit.HOURS.toMinutes(hours));
          Context context = viewModel.getApplication();
          String remainingText;
          if (hours <= 0 && minutes <= 0) {
            remainingText = context.getString(2131755732);
          } else {
            StringBuilder builder = new StringBuilder();
            Resources resources = context.getResources();
            if (hours > 0) {
              // Plural-aware quantity strings; minutes are appended after a space only when
              // non-zero, so 2 hours 0 minutes shows just the hours.
              builder.append(resources.getQuantityString(2131623936, hours, hours));
              if (minutes > 0) {
                builder.append(" ");
                builder.append(resources.getQuantityString(2131623937, minutes, minutes));
              }
            } else {
              builder.append(resources.getQuantityString(2131623937, minutes, minutes));
            }
            // The built duration is inserted into an outer format string.
            remainingText = context.getString(2131755299, builder.toString());
          }
          activeTimeLimit.setText(remainingText);
          ProgressBar progressBar = this.progressBar;
          Calendar now = ServerTimeClock.getCalendar(viewModel.getApplication());
          // The limit comes from today's schedule, and remaining time is capped at it so progress
          // never exceeds 100; for example a 7,200,000 ms limit with 1,800,000 left gives 25. A
          // zero limit gives 0 and avoids dividing by zero.
          double limit = viewModel.rules.getDaySchedule(now.get(Calendar.DAY_OF_WEEK)).dailyLimit;
          double remaining = Math.min(limit, viewModel.rules.getTimeLeftToday());
          progressBar.setProgress(limit > 0.0 ? (int) (remaining / limit * 100.0) : 0);
        }
      }

      View rulesRuleSummary = view.findViewById(R.id.rule_daily_summary);
      TextView activeRuleSummary = view.findViewById(R.id.rsum);
      TextView dailyRuleSummary = view.findViewById(R.id.rule_summary_header);
      // Monday ranges drive the daily summary row and Saturday ranges drive the second summary
      // row; null and empty lists both count as no ranges.
      boolean hasDailySchedules = viewModel.rules.getDaySchedule(Calendar.MONDAY).ranges != null
              && viewModel.rules.getDaySchedule(Calendar.MONDAY).ranges.size() > 0;
      rulesRuleSummary.setVisibility(hasDailySchedules ? View.VISIBLE : View.GONE);
      boolean hasBusySchedules = viewModel.rules.getDaySchedule(Calendar.SATURDAY).ranges != null
              && viewModel.rules.getDaySchedule(Calendar.SATURDAY).ranges.size() > 0;
      view.findViewById(R.id.rule_minimumage_summary).setVisibility(hasBusySchedules ? View.VISIBLE : View.GONE);
      boolean hasRuleInfoToDisplay = hasDailySchedules || hasBusySchedules;
      // With no ranges on either day, the daily row is still shown, but with a fallback header and
      // no summary text.
      if (!hasRuleInfoToDisplay) {
        activeRuleSummary.setVisibility(View.GONE);
        dailyRuleSummary.setText(R.string.family_rule_thru_n);
        rulesRuleSummary.setVisibility(View.VISIBLE);
      } else {
        dailyRuleSummary.setText(R.string.family_rule_number_is_active);
        if (hasDailySchedules) {
          activeRuleSummary.setText(viewModel.getRuleSummary(viewModel.rules.getDaySchedule(Calendar.MONDAY)));
          activeRuleSummary.setVisibility(View.VISIBLE);
        }
        if (hasBusySchedules) {
          TextView busyRuleSummary = view.findViewById(R.id.rule_summary_ageinfo);
          String busyRuleInfo = viewModel.getRuleSummary(viewModel.rules.getDaySchedule(Calendar.SATURDAY));
          busyRuleSummary.setText(busyRuleInfo);
        }
      }

      TextView policyStatus = view.findViewById(R.id.ps);
      // The text depends on FamilyRulesViewModel.enableParentalControl, which reloads parental
      // settings before returning.
      if (!FamilyRulesViewModel.enableParentalControl()) {
        policyStatus.setText(R.string.family_rules_disabled_by_admin);
      } else {
        policyStatus.setText(R.string.family_rules_enabled_by_admin);
      }

      // The support text is formatted with a language-specific online URL and a support URL; taps
      // on its links go to SupportLinkCallback, which opens the tapped URL.
      UiHelper.setLinkifiedText(
              (TextView) view.findViewById(R.id.ModuleName),
              getString(R.string.family_rules_name_support,
                      UiHelper.buildUrlWithLanguage(getString(R.string.family_rules_online)),
                      getString(R.string.family_rules_support_url)),
              new SupportLinkCallback(this));
    } else {
      View view = getView();
      view.findViewById(R.id.layout_child_profile).setVisibility(View.GONE);
      view.findViewById(R.id.layout_other_user).setVisibility(View.VISIBLE);

      TextView labelCannotDisplayRules = view.findViewById(R.id.label_cannot_display_rules);
      TextView switchUser = view.findViewById(R.id.switch_user);
      boolean signedIn;
      // Signed in to parental control but not as a child profile: reload the settings from file
      // first if the rules store is not initialized yet, then offer the switch-user link.
      if (ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
        if (!viewModel.rules.isInitialized()) {
          ParentalControlSettings.loadFromFile();
          ActivationState.getInstance();
        }
        signedIn = true;
      } else {
        signedIn = false;
      }
      if (signedIn) {
        labelCannotDisplayRules.setVisibility(View.GONE);
        switchUser.setVisibility(View.VISIBLE);
        UiHelper.setLinkifiedText(switchUser, getString(R.string.family_rules_switch_user), new SwitchUserLinkCallback(this));
      } else {
        labelCannotDisplayRules.setVisibility(View.VISIBLE);
        switchUser.setVisibility(View.GONE);
        // Not signed in: the message is formatted with a long name and two URLs, and tapped links
        // open through UrlLinkCallback.
        UiHelper.setLinkifiedText(labelCannotDisplayRules,
                getString(R.string.family_rules_cannot_show_longname,
                        getString(R.string.family_rules_longname),
                        UiHelper.buildUrlWithLanguage(getString(R.string.family_rules_online)),
                        getString(R.string.family_rules_support_url)),
                new UrlLinkCallback(this));
      }
    }
  }
}
