/*
 * Shows and edits the anti-virus settings: the on/off switch, boot scan, and the scheduled scan
 * with its frequency, week day and time. refreshViews rebuilds every row from the settings store
 * and is rerun after each local edit, dialog result and resume, so the stored settings decide what
 * the rows show. A click either toggles a boolean setting directly or opens a dialog by tag, which
 * resolveDialog builds. The user's choice comes back in onDialogCancelled, onDialogDismissed or
 * onTimeSet. While resumed the activity listens for settings changes and closes itself when
 * certain keys change other than through its own edits.
 */
package com.telteno.ms.ui;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.TimePicker;

import app.scan.ChangeListener;
import app.scan.DateTimeUtils;
import app.scan.FeatureFlag;
import app.scan.InfectionMonitor;
import app.scan.NotificationHelper;
import app.scan.ProtectionManager;
import app.scan.SettingsStore;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;

public class AntiVirusSettingsActivity extends BaseFullScreenActivity
        implements AppDialog.IDialogListener, View.OnClickListener, TimePickerDialog.OnTimeSetListener,
        ChangeListener {

    // indexed by the stored scan day minus one
    private final String[] dayNames = DateTimeUtils.getDayNames();

    private FsmsSettingItem antiVirusItem;
    private FsmsSettingItem bootScanItem;
    private FsmsSettingItem scheduledScanItem;
    private FsmsSettingItem scanFrequencyItem;
    private FsmsSettingItem scanDayItem;
    private FsmsSettingItem scanTimeItem;
    /**
     * Separators around the scheduled-scan rows; refreshViews ties entries 0 and 1 to the
     * scheduled-scan switch and the last entry to the week-day row, so the order set in onCreate
     * matters.
     */
    private View[] dependentViews;

    private final ApplicationSettings settings = ApplicationSettings.isBatchEditing();
    /**
     * Set when this screen writes a scheduling setting or a dialog is confirmed; onChanged reads
     * it to tell its own edits from outside ones.
     */
    private boolean settingsChanged = false;

    @Override
    public final String getScreenName() {
        return "antivirus_settings_activity";
    }

    @Override
    protected final String resolveDialog(String dialogTag) {
        // Confirmation shown before anti-virus is turned off; the answer arrives in
        // onDialogDismissed under the same tag.
        if ("anti.virus.disabling".equals(dialogTag)) {
            Bundle params = new Bundle();
            params.putInt("param1", 2131755324);
            return AppDialog.showDialog(200, params, "anti.virus.disabling", this, this);
        } else if ("anti.virus.scheduled.frequency".equals(dialogTag)) {
            // The frequency and week-day list dialogs report the picked position through
            // onDialogCancelled.
            return AppDialog.showDialog(304, null, "anti.virus.scheduled.frequency", this, this);
        } else if ("anti.virus.scheduled.frequency.week.day".equals(dialogTag)) {
            return AppDialog.showDialog(305, null, "anti.virus.scheduled.frequency.week.day", this, this);
        } else if ("anti.virus.scheduled.time.picker".equals(dialogTag)) {
            // Seeds the picker with the stored scan time, split into hour (param1) and minute
            // (param2); the chosen time comes back in onTimeSet.
            Time time = DateTimeUtils.parseClockTime(settings.getString(Key.SCAN_TIME));

            final Bundle params = new Bundle();
            params.putInt("param1", time.hour);
            params.putInt("param2", time.minute);

            return AppDialog.createTimePicker(params, "anti.virus.scheduled.time.picker",
                    this, this, this);
        }

        // Unknown tags produce no dialog.
        return null;
    }

    @Override
    public final void onChanged(Object changed) {
        // The listener expects every reported object to be a Key.
        Key key = (Key) changed;
        // Install-scan and mount-scan changes always close the screen, while scheduling changes
        // close it only when settingsChanged is false, so a change that follows an edit made here
        // leaves the screen open.
        if (key == Key.VIRUS_SCAN_UPON_INSTALLATION || key == Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED
                || !settingsChanged && (key == Key.SCHEDULED_SCAN || key == Key.SCAN_FREQUENCY
                        || key == Key.SCAN_DAY || key == Key.SCAN_TIME))
            finish();
        // Each notification consumes the flag, so only the first change after a local edit is
        // exempt.
        if (settingsChanged)
            settingsChanged = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(2131427363);

        antiVirusItem = (FsmsSettingItem) findViewById(R.id.antivirus_setting_state);
        bootScanItem = (FsmsSettingItem) findViewById(R.id.boot_scan_setting_item);
        scheduledScanItem = (FsmsSettingItem) findViewById(R.id.scheduled_scan_setting_item);
        scanFrequencyItem = (FsmsSettingItem) findViewById(R.id.scan_frequency_setting_item);
        scanDayItem = (FsmsSettingItem) findViewById(R.id.scan_day_setting_item);
        scanTimeItem = (FsmsSettingItem) findViewById(R.id.scan_time_setting_item);

        antiVirusItem.setOnClickListener(this);
        bootScanItem.setOnClickListener(this);
        scheduledScanItem.setOnClickListener(this);
        scanFrequencyItem.setOnClickListener(this);
        scanDayItem.setOnClickListener(this);
        scanTimeItem.setOnClickListener(this);

        dependentViews = new View[] {
                findViewById(R.id.dependent_setting_top_separator),
                findViewById(R.id.dependent_setting_bottom_separator),
                findViewById(R.id.dependent_setting_left_middle_separator)
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing before registering shows changes made while paused; the listener is active
        // only between resume and pause.
        refreshViews();
        ApplicationSettings.isBatchEditing().addListener(this);
    }

    @Override
    public void onPause() {
        ApplicationSettings.isBatchEditing().removeListener(this);
        super.onPause();
    }

    private void refreshViews() {
        // The switch reflects the feature flag rather than a stored key, and is editable only when
        // both scan triggers it covers are editable.
        antiVirusItem.setChecked(FeatureFlag.ANTI_VIRUS.isActive(this));
        antiVirusItem.setEditable(settings.isEditable(Key.VIRUS_SCAN_UPON_INSTALLATION)
                && settings.isEditable(Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED));

        boolean bootScanEnabled = settings.getBoolean(Key.IS_BOOT_SCAN_ENABLED);
        bootScanItem.setChecked(bootScanEnabled);
        bootScanItem.setEditable(settings.isEditable(ApplicationSettings.Key.IS_BOOT_SCAN_ENABLED));

        boolean scheduledScanEnabled = settings.getBoolean(ApplicationSettings.Key.SCHEDULED_SCAN);
        scheduledScanItem.setChecked(scheduledScanEnabled);
        scheduledScanItem.setEditable(settings.isEditable(ApplicationSettings.Key.SCHEDULED_SCAN));

        int frequency = settings.getInt(ApplicationSettings.Key.SCAN_FREQUENCY);
        // Default text, kept for any frequency other than 1 or 2.
        String frequencyAsString = getResources().getString(2131755473);

        if (frequency == 1)
            frequencyAsString = getResources().getString(2131755227);
        else if (frequency == 2)
            frequencyAsString = getResources().getString(2131755795);
        scanFrequencyItem.setDescription(frequencyAsString);
        scanFrequencyItem.setEditable(settings.isEditable(ApplicationSettings.Key.SCAN_FREQUENCY));

        // Stored days start at 1, so stored 1 maps to dayNames[0]; valid stored days run from 1 to
        // dayNames.length.
        int date = settings.getInt(Key.SCAN_DAY) - 1;
        scanDayItem.setDescription(dayNames[date]);
        scanDayItem.setEditable(settings.isEditable(ApplicationSettings.Key.SCAN_DAY));

        String time = settings.getString(Key.SCAN_TIME);
        scanTimeItem.setDescription(DateTimeUtils.formatClockTimeForDisplay(time, this));
        scanTimeItem.setEditable(settings.isEditable(ApplicationSettings.Key.SCAN_TIME));

        // Read back from the switch just set from settings, so it equals scheduledScanEnabled
        // here.
        final boolean isScheduledScanEnabled = scheduledScanItem.isChecked();
        // Frequency 2 alone shows the week-day row; with scheduling on and frequency 1, the
        // frequency and time rows show but the day row and the left-middle separator stay hidden.
        final boolean showDayItem = isScheduledScanEnabled && frequency == 2;
        final int visibility = isScheduledScanEnabled ? View.VISIBLE : View.GONE;
        final int visibilityWeek = showDayItem ? View.VISIBLE : View.GONE;

        scanFrequencyItem.setVisibility(visibility);
        scanDayItem.setVisibility(visibilityWeek);
        dependentViews[dependentViews.length - 1].setVisibility(visibilityWeek);
        scanTimeItem.setVisibility(visibility);

        dependentViews[0].setVisibility(visibility);
        dependentViews[1].setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        // A true result from showDisabledToast ends handling before any setting or dialog is
        // touched.
        if (UiHelper.showDisabledToast(this, v))
            return;

        // Local tag; this.dialogTag below refers to the inherited field of the same name.
        String dialogTag = null;
        switch (v.getId()) {
            case R.id.scheduled_scan_setting_item: {
                // The flag is set before storing so the SCHEDULED_SCAN notification does not close
                // the screen; refreshViews then shows or hides the dependent rows.
                scheduledScanItem.setChecked(!scheduledScanItem.isChecked());
                settingsChanged = true;
                ApplicationSettings store = settings;
                store.storeValue(Key.SCHEDULED_SCAN,
                        store.gson.toJson(Boolean.valueOf(scheduledScanItem.isChecked()), boolean.class));
                refreshViews();
                break;
            }
            case R.id.boot_scan_setting_item: {
                // Stored without setting settingsChanged; onChanged ignores IS_BOOT_SCAN_ENABLED,
                // so no flag is needed.
                bootScanItem.setChecked(!bootScanItem.isChecked());
                ApplicationSettings store = settings;
                store.storeValue(Key.IS_BOOT_SCAN_ENABLED,
                        store.gson.toJson(Boolean.valueOf(bootScanItem.isChecked()), boolean.class));
                break;
            }
            case R.id.antivirus_setting_state:
                // Only the switch flips here: turning off waits for confirmation, opened only
                // while the inherited dialogTag is null, and turning on stores nothing.
                antiVirusItem.setChecked(!antiVirusItem.isChecked());

                if (!antiVirusItem.isChecked() && this.dialogTag == null)
                    dialogTag = "anti.virus.disabling";
                break;
            case R.id.scan_time_setting_item:
                dialogTag = "anti.virus.scheduled.time.picker";
                break;
            case R.id.scan_day_setting_item:
                dialogTag = "anti.virus.scheduled.frequency.week.day";
                break;
            case R.id.scan_frequency_setting_item:
                dialogTag = "anti.virus.scheduled.frequency";
                break;
        }
        // Rows that open a dialog leave their effect to the dialog callbacks.
        if (dialogTag != null)
            showDialog(dialogTag);
    }

    @Override
    public final void onDialogDismissed(int id, String title) {
        super.onDialogDismissed(id, title);
        // Button id 2 counts as a confirmation for any dialog, marking the next settings change as
        // local.
        if (id == 2)
            settingsChanged = true;

        if ("anti.virus.disabling".equals(title)) {
            if (id == 2) {
                // After confirmation, the infection counters are cleared, the notification with id
                // -5 is removed, and the anti-virus feature is turned off before the screen
                // closes.
                InfectionMonitor monitor = ProtectionManager.getInstance().tracker;
                monitor.infectedCount = 0;
                monitor.riskyCount = 0;
                new NotificationHelper(MobileSecurityApplication.getInstance()).notificationManager.cancel(-5);
                ProtectionManager.getInstance().sendFeatureMessage(FeatureFlag.ANTI_VIRUS.ordinal(), false);

                finish();
            } else {
                // Declining leaves the feature on; refreshing rereads the feature flag and undoes
                // the switch flip made in onClick.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshViews();
                    }
                });
            }
        }
    }

    @Override
    public final void onDialogCancelled(int id, String title) {
        super.onDialogCancelled(id, title);
        // List dialogs report the picked position as id, stored one-based: position 1 stores
        // frequency 2, which shows the week-day row, and day position 0 stores 1, read back as
        // dayNames[0].
        if ("anti.virus.scheduled.frequency".equals(title)) {
            settingsChanged = true;
            ApplicationSettings store = settings;
            store.storeValue(ApplicationSettings.Key.SCAN_FREQUENCY,
                    store.gson.toJson(Integer.valueOf(id + 1), int.class));
        } else if ("anti.virus.scheduled.frequency.week.day".equals(title)) {
            settingsChanged = true;
            ApplicationSettings store = settings;
            store.storeValue(Key.SCAN_DAY, store.gson.toJson(Integer.valueOf(id + 1), int.class));
        }
        // Every cancel closes the dialog and rebuilds the rows, including cancels from dialogs
        // that store nothing.
        dismissDialog();
        refreshViews();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Set first so the SCAN_TIME notification does not close the screen.
        settingsChanged = true;

        String time = DateTimeUtils.formatClockTime(hourOfDay, minute);
        // Stored as the formatted string itself rather than through the store's gson;
        // resolveDialog and refreshViews read the same format back.
        settings.storeValue(Key.SCAN_TIME, time);

        // Refresh posted to the UI thread, as in onDialogDismissed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshViews();
            }
        });
    }
}
