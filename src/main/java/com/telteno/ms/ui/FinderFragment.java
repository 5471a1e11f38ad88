/*
 * Shows the finder screen, with three switches for the locate, alarm and lock remote commands, and
 * keeps them in step with the anti-theft settings. refreshState() reads the enabled-command
 * collection and whether each command is allowed. For a signed-in child profile it hides every
 * control; otherwise it enables the controls by the FINDER feature flag. A switch flip goes to
 * onCheckedChanged(), which posts a confirmation message only when the new value differs from the
 * stored state. handleMessage() then turns the command on, asks for location services or device
 * administrator, or sends a switch-off through a security check. Dialog and activity results write
 * the same settings and post REFRESH_STATE, so the switches are redrawn from the stored state.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.SecurityCodeCache;
import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.EnableDeviceAdministratorDialog;
import com.telteno.ms.ui.dialogs.EnableLocationServicesDialog;
import com.telteno.ms.ui.safelogin.SafeLoginActivity;

import java.util.AbstractCollection;
import java.util.EnumSet;

import app.scan.ActivationState;
import app.scan.AntiTheftManager;
import app.scan.AntiTheftSettings;
import app.scan.AntiTheftSettings.Command;
import app.scan.ChangeListener;
import app.scan.DeviceAdminHelper;
import app.scan.FeatureFlag;
import app.scan.SecureStorage;
import app.scan.UpdateScheduler;

import static app.scan.AntiTheftSettings.Command.COMMAND_ALARM;
import static app.scan.AntiTheftSettings.Command.COMMAND_LOCATE;
import static app.scan.AntiTheftSettings.Command.COMMAND_LOCK;
import static app.scan.AntiTheftSettings.Command.COMMAND_WIPE;

public class FinderFragment extends BaseFeatureView implements FsmsSimpleSwitchItem.OnCheckedChangeListener,
BaseDialog.DialogResultListener, ChangeListener, View.OnClickListener {

  /**
   * Message codes for the inherited handler. The *_CONFIRMATION codes are posted by switch flips.
   * The *_SWITCH_OFF codes are handed to requestSecurityCheck() by confirmSettingChange() and, in
   * handleMessage(), disable their command. REFRESH_STATE redraws the whole screen.
   */
  private static final int LOCATE_CONFIRMATION = 70;
  private static final int ALARM_CONFIRMATION = 71;
  private static final int LOCK_CONFIRMATION = 72;
  private static final int REFRESH_STATE = 73;
  private static final int LOCATE_SWITCH_OFF = 74;
  private static final int ALARM_SWITCH_OFF = 75;
  private static final int LOCK_SWITCH_OFF = 76;
  private static final int NOTIFY_CHANGE = 77;

  /**
   * Returned by getFeatureKey() as the key of this feature.
   */
  static final String FINDER_TAG = "FinderFragment";


  private TextView titleText;
  private ImageView iconView;
  private FsmsSimpleSwitchItem locateSwitch;
  private TextView locateSummary;
  private FsmsSimpleSwitchItem alarmSwitch;
  private TextView alarmSummary;
  private FsmsSimpleSwitchItem lockSwitch;
  private TextView lockSummary;
  private FsmsBasicSettingItem settingItem;
  private TextView settingSummary;
  private TextView statusText;
  private TextView infoText;
  private Button signInButton;

  @Override
  public final void onChanged(Object key) {
    // Only a change to the user-enabled command set schedules an update, 15000 ms (15 s) later;
    // any other settings key is ignored.
    if ((AntiTheftSettings.Key) key == AntiTheftSettings.Key.USER_ENABLED_COMMANDS) {
      UpdateScheduler.getInstance().scheduleUpdate(15000L);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    titleText = (TextView) view.findViewById(R.id.fragment_title);
    iconView = (ImageView) view.findViewById(R.id.fsms_finder_safe_icon);
    iconView.setImageResource(R.drawable.main_finder_child_disabled);
    String name = getString(R.string.PRODUCT_NAME);
    statusText = (TextView) view.findViewById(R.id.fsms_finder_safe_status);
    infoText = (TextView) view.findViewById(R.id.fsms_finder_safe_info);
    String infoString = getString(R.string.main_finder_safe_info, name, getString(R.string.feature_finder));
    infoText.setText(infoString);
    signInButton = (Button) view.findViewById(R.id.fsms_finder_sign_in);
    signInButton.setOnClickListener(this);
    locateSwitch = (FsmsSimpleSwitchItem) view.findViewById(R.id.locate);
    alarmSwitch = (FsmsSimpleSwitchItem) view.findViewById(R.id.alarm);
    lockSwitch = (FsmsSimpleSwitchItem) view.findViewById(R.id.lock);
    settingItem = (FsmsBasicSettingItem) view.findViewById(R.id.web_setting);
    locateSwitch.setOnCheckedChangedListener(this);
    alarmSwitch.setOnCheckedChangedListener(this);
    lockSwitch.setOnCheckedChangedListener(this);
    locateSummary = (TextView) view.findViewById(R.id.locate_text);
    alarmSummary = (TextView) view.findViewById(R.id.alarm_text);
    lockSummary = (TextView) view.findViewById(R.id.lock_text);
    settingSummary = (TextView) view.findViewById(R.id.web_setting_text);
    requireContext();
    requireContext();
    titleText.setText(getString(R.string.feature_finder));
    ImageView imageView = (ImageView) view.findViewById(R.id.new_icon);
    imageView.setVisibility(View.GONE);
  }

  /**
   * Refresh first so the switches show the current state, then listen for settings changes. onPause()
   * removes the same listener.
   */
  @Override
  public void onResume() {
    super.onResume();
    refreshState();
    AntiTheftManager.getInstance().getSettings().addListener(this);
  }

  @Override
  public void onPause() {
    AntiTheftManager.getInstance().getSettings().removeListener(this);
    super.onPause();
  }

  /**
   * Rebuilds the visible state from settings on every call, so it can be re-run after any change,
   * from onResume(), REFRESH_STATE or the message codes 2 and 4.
   */
  private void refreshState() {
    String name = getString(R.string.PRODUCT_NAME);
    boolean isChildLocked = ApplicationSettings.isBatchEditing().getBoolean(
        ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING);
    // isChild is already false when the user has not signed in, so in the test below the
    // child-profile flag is the one that decides.
    boolean isChild = isChildLocked && ApplicationSettings.isBatchEditing().getBoolean(
        ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD);

    // A child profile sees only the title, status and icon. All switches, summaries and the web
    // setting item are hidden, and the method returns before any command is read.
    if (isChildLocked && isChild) {
      statusText.setText(getString(R.string.main_finder_child_locked_status, name));
      titleText.setActivated(true);
      iconView.setVisibility(View.VISIBLE);
      infoText.setVisibility(View.GONE);
      signInButton.setVisibility(View.GONE);
      locateSwitch.setVisibility(View.GONE);
      locateSummary.setVisibility(View.GONE);
      alarmSwitch.setVisibility(View.GONE);
      alarmSummary.setVisibility(View.GONE);
      lockSwitch.setVisibility(View.GONE);
      lockSummary.setVisibility(View.GONE);
      settingItem.setVisibility(View.GONE);
      settingSummary.setVisibility(View.GONE);
      FeatureViewTitleTextSizeSetter.setFeatureTitleSize(titleText);
      requireContext();
      titleText.setTextColor(Color.BLACK);
      return;
    }

    // Outside the child case, the FINDER flag drives both the activated state of the title and
    // whether the controls take input. The info text and sign-in button are hidden only when the
    // flag is active; otherwise they keep their layout visibility.
    boolean isEnabled = FeatureFlag.FINDER.isActive(getActivity());
    statusText.setText(getString(R.string.feature_status_format, name));
    titleText.setActivated(isEnabled);
    iconView.setVisibility(View.GONE);

    if (isEnabled) {
      infoText.setVisibility(View.GONE);
      signInButton.setVisibility(View.GONE);
    }

    locateSwitch.setEnabled(isEnabled);
    locateSummary.setEnabled(isEnabled);
    alarmSwitch.setEnabled(isEnabled);
    alarmSummary.setEnabled(isEnabled);
    lockSwitch.setEnabled(isEnabled);
    lockSummary.setEnabled(isEnabled);
    settingItem.setEnabled(isEnabled);
    settingSummary.setEnabled(isEnabled);

    AntiTheftManager am = AntiTheftManager.getInstance();
    AbstractCollection<Command> cmds = am.getSettings().endBatchEdit();

    // A switch shows as on only when its command is in the enabled set and is currently allowed.
    // Locate also shows as off while the location permission is marked as skipped.
    // onCheckedChanged() computes the same expressions, so both places must change together.
    locateSwitch.setChecked(cmds.contains(COMMAND_LOCATE) && am.isCommandAllowed(COMMAND_LOCATE) &&
        !ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.LOCATION_PERMISSION_SKIPPED));
    alarmSwitch.setChecked(
        cmds.contains(AntiTheftSettings.Command.COMMAND_ALARM) && am.isCommandAllowed(
            AntiTheftSettings.Command.COMMAND_ALARM));
    lockSwitch.setChecked(cmds.contains(AntiTheftSettings.Command.COMMAND_LOCK) && am
        .isCommandAllowed(AntiTheftSettings.Command.COMMAND_LOCK));

    FeatureViewTitleTextSizeSetter.setFeatureTitleSize(titleText);
    setupLinkHandling(statusText);
  }

  @Override
  public void onClick(View view) {
    // Start Safe sign-in if finder sign in button is clicked
    if (view.getId() == signInButton.getId()) {
      Intent intent = new Intent(MobileSecurityApplication.getInstance(),
          SafeLoginActivity.class);
      getActivity().startActivity(intent);
    }
  }


  @Override
  public final void onCheckedChanged(FsmsSimpleSwitchItem switchItem, boolean isChecked) {
    AntiTheftManager am = AntiTheftManager.getInstance();
    int id = switchItem.getId();
    AbstractCollection<Command> cmds = am.getSettings().endBatchEdit();
    if (id == locateSwitch.getId()) {
      boolean oldState = cmds.contains(COMMAND_LOCATE) &&
          am.isCommandAllowed(COMMAND_LOCATE) &&
          !ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.LOCATION_PERMISSION_SKIPPED);
      if (oldState != isChecked) {
        handler.sendEmptyMessage(LOCATE_CONFIRMATION);
      }
    } else if (id == alarmSwitch.getId()) {
      boolean oldState = cmds.contains(COMMAND_ALARM) &&
          am.isCommandAllowed(COMMAND_ALARM);
      if (oldState != isChecked) {
        handler.sendEmptyMessage(ALARM_CONFIRMATION);
      }
    } else if (id == lockSwitch.getId()) {
      boolean oldState = cmds.contains(COMMAND_LOCK) &&
          am.isCommandAllowed(COMMAND_LOCK);
      if (oldState != isChecked) {
        handler.sendEmptyMessage(LOCK_CONFIRMATION);
      }
    }
  }

  /**
   * Enables locate at once when it is allowed. Otherwise it shows the location services dialog,
   * whose answer comes back in onDialogResult() under the tag "enable.location.services".
   */
  private void requestLocationServices() {
    if (AntiTheftManager.getInstance().isCommandAllowed(COMMAND_LOCATE)) {
      EnumSet<Command> cmds = EnumSet.of(COMMAND_LOCATE);
      AntiTheftManager.getInstance().getSettings().setCommandsEnabled(cmds, true);
    } else {
      EnableLocationServicesDialog dialog = new EnableLocationServicesDialog();
      dialog.show(getChildFragmentManager(), "enable.location.services");
    }
  }

  @Override
  public boolean handleMessage(Message msg) {
    int what = msg.what;
    AntiTheftManager am = AntiTheftManager.getInstance();
    switch (msg.what) {
      case LOCATE_CONFIRMATION:
        // The switch already holds the user's new value. Unchecked means locate is being turned
        // off, and that must pass confirmSettingChange() first.
        if (!locateSwitch.isChecked()) {
          confirmSettingChange(LOCATE_SWITCH_OFF);
        } else {
          // Turning locate on clears the skipped flag, so refreshState() can show locate as on
          // again. Location services are requested only when requestStartupPermissions() returns
          // false.
          SecureStorage settings = ApplicationSettings.isBatchEditing();
          settings.storeValue(ApplicationSettings.Key.LOCATION_PERMISSION_SKIPPED,
              settings.gson.toJson(Boolean.FALSE, boolean.class));
          if (!UiHelper.requestStartupPermissions(getActivity())) {
            requestLocationServices();
          }
        }
        return true;
      case LOCATE_SWITCH_OFF:
        // With parental control active, reaching this case sets the code-entered flag. While it
        // stays set, confirmSettingChange() does not ask for the PIN.
        if (FeatureFlag.PARENTAL_CONTROL.isActive(getActivity())) {
          SecurityCodeCache.getInstance().codeEntered = true;
        }
        EnumSet<Command> locate = EnumSet.of(COMMAND_LOCATE);
        AntiTheftManager.getInstance().getSettings().setCommandsEnabled(locate, false);
        return true;
      case REFRESH_STATE:
        refreshState();
        return true;
      case ALARM_CONFIRMATION:
        if (!alarmSwitch.isChecked()) {
          confirmSettingChange(ALARM_SWITCH_OFF);
        } else if (am.isCommandAllowed(COMMAND_ALARM)) {
          EnumSet<Command> cmds = EnumSet.of(COMMAND_ALARM);
          AntiTheftManager.getInstance().getSettings().setCommandsEnabled(cmds, true);
        }
        return true;
      case ALARM_SWITCH_OFF:
        if (FeatureFlag.PARENTAL_CONTROL.isActive(getActivity())) {
          SecurityCodeCache.getInstance().codeEntered = true;
        }
        EnumSet<Command> alarmCommand = EnumSet.of(COMMAND_ALARM);
        AntiTheftManager.getInstance().getSettings().setCommandsEnabled(alarmCommand, false);
        return true;
      case LOCK_CONFIRMATION:
        if (!lockSwitch.isChecked()) {
          confirmSettingChange(LOCK_SWITCH_OFF);
        } else if (am.isCommandAllowed(COMMAND_LOCK)) {
          // Lock and wipe always change together: both on here, and both off in LOCK_SWITCH_OFF
          // and in onActivityResult().
          EnumSet<Command> cmds = EnumSet.of(COMMAND_LOCK, COMMAND_WIPE);
          AntiTheftManager.getInstance().getSettings().setCommandsEnabled(cmds, true);
        } else {
          // When lock is not allowed, the device administrator dialog is shown. Its answer comes
          // back in onDialogResult() under the tag "enable.device.administrator".
          ActivationState.getInstance();
          EnableDeviceAdministratorDialog deviceDialog = new EnableDeviceAdministratorDialog();
          deviceDialog.show(getChildFragmentManager(), "enable.device.administrator");
        }
        return true;
      // Only sets the code-entered flag; no command changes.
      case NOTIFY_CHANGE:
        if (FeatureFlag.PARENTAL_CONTROL.isActive(getActivity())) {
          SecurityCodeCache.getInstance().codeEntered = true;
        }
        return true;
      case LOCK_SWITCH_OFF:
        if (FeatureFlag.PARENTAL_CONTROL.isActive(getActivity())) {
          SecurityCodeCache.getInstance().codeEntered = true;
        }
        EnumSet<Command> lockCommand = EnumSet.of(COMMAND_LOCK, COMMAND_WIPE);
        AntiTheftManager.getInstance().getSettings().setCommandsEnabled(lockCommand, false);
        return true;
      // Codes 2 and 4 redraw the switches; code 2 also shows a short toast from a string resource.
      case 2:
        refreshState();
        Toast.makeText(getActivity(), 2131755559, Toast.LENGTH_SHORT).show();
        return true;
      case 4:
        refreshState();
        return true;

      default:
        return super.handleMessage(msg);
    }
  }

  @Override
  protected final ClickableSpan createClickableSpan() {
    return new ClickableSpan() {
      @Override
      public void onClick(View view) {
        UiHelper.startQuickTips(FinderFragment.this.getActivity(), 7, null);
      }
    };
  }

  @Override
  public final void onDialogResult(String who, int which, Bundle extras) {
    if ("enable.location.services".equals(who)) {
      if (which == DialogInterface.BUTTON_POSITIVE) {
        final int requestcode = 2;
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, requestcode);
      } else {
        handler.sendEmptyMessage(REFRESH_STATE);
      }
    } else if ("enable.device.administrator".equals(who)) {
      if (which == DialogInterface.BUTTON_POSITIVE) {
        String deviceName = getString(R.string.dev_name);
        // The label on the admin screen is formatted from the device name and the finder feature
        // name.
        String newLabel = getString(
            R.string.device_administrator_extended_label_format,
            deviceName, getString(R.string.feature_finder));
        final int requestCode = 3;
        Intent intent = DeviceAdminHelper.getInstance().createAddAdminIntent(newLabel, true, getActivity());
        startActivityForResult(intent, requestCode);
      } else {
        handler.sendEmptyMessage(REFRESH_STATE);
      }
    } else {
      super.onDialogResult(who, which, extras);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    final int RESOLUTION_REQUEST_CODE = 48711;
    // Registers this fragment as a settings listener before the cases below change commands.
    AntiTheftManager.getInstance().getSettings().addListener(this);
    switch (requestCode) {
      case 2:
        if (AntiTheftManager.getInstance().isCommandAllowed(COMMAND_LOCATE)) {
          EnumSet<Command> locate = EnumSet.of(COMMAND_LOCATE);
          AntiTheftManager.getInstance().getSettings().setCommandsEnabled(locate, true);
        }
        handler.sendEmptyMessage(REFRESH_STATE);
        break;
      case 3:
      case 4:
        if (AntiTheftManager.getInstance().isCommandAllowed(COMMAND_LOCK)) {
          EnumSet<Command> lock = EnumSet.of(COMMAND_LOCK, COMMAND_WIPE);
          AntiTheftManager.getInstance().getSettings().setCommandsEnabled(lock, true);
        }
        handler.sendEmptyMessage(REFRESH_STATE);
        break;
      case RESOLUTION_REQUEST_CODE:
        if (resultCode == Activity.RESULT_OK) {
          requestLocationServices();
        }
        handler.sendEmptyMessage(REFRESH_STATE);
        break;
      default:
        break;
    }
  }

  /**
   * The PIN is required only when parental control is active and the code has not been entered
   * yet. In both cases requestSecurityCheck() receives the message code, for example
   * LOCK_SWITCH_OFF (76).
   */
  private void confirmSettingChange(int messageCode) {
    boolean codeEntered = SecurityCodeCache.getInstance().codeEntered;
    boolean isPinRequired =
        FeatureFlag.PARENTAL_CONTROL.isActive(getActivity()) && !codeEntered;
    super.requestSecurityCheck(messageCode, isPinRequired, "settings change");
  }

  @Override
  protected final String getFeatureKey() {
    return FINDER_TAG;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(
        R.layout.fragment_finder, container, false);
    UiHelper.readViewTag(view);
    return view;
  }

  @Override
  public final String getScreenName() {
    return "finder";
  }
}
