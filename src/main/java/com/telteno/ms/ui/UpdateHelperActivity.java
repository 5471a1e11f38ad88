/*
 * Runs a software update from one screen. On each resume it checks for an install helper. It then
 * either claims the updater client and starts a query or update, or reacts to the state code
 * returned when it registers as a listener. The updater callbacks onStateA, onItem, onStateB,
 * onStateC and onResult move the flow on: they show dialogs, record the new software's version,
 * size and forced flag, or end through finishWithResult. Dialog dismissals send the user's choice
 * back to the updater, the package installer or the settings. The claim and listener are released
 * in onPause and taken again on resume, so the flow restarts against the updater's current state
 * after every pause.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import app.scan.EventListener;
import app.scan.UpdateInfo;
import app.scan.NotificationHelper;
import app.scan.ProtectionManager;
import app.scan.ScanVerdict;
import app.scan.UpdateStatus;

import com.telteno.common.SoftwareUpdatePackageUtility;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.settings.remote.RemoteSettingsService;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.updater.UpdaterManagerClient;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Acts as both the dialog listener and the updater event listener. The fields below carry the flow
 * from one callback to the next and, in part, across recreation.
 */
public class UpdateHelperActivity extends BaseFullScreenActivity implements AppDialog.IDialogListener, EventListener {
    // Extras of the starting intent
    static final String EXTRA_DIALOG_CODE = "updatehelper.starting_dialog_code";
    public static final String EXTRA_SUBSCRIPTION_KEY = "updatehelper.subscription_key";
    static final String EXTRA_SUBSCRIPTION_KEY_CHANGE = "updatehelper.subscription_key_change";
    static final String EXTRA_ACTIVATION_TYPE = "updatehelper.activation_type";
    private static final String EXTRA_SUBSCRIPTION_FORCE_FULLSCREEN = "updatehelper.subscription_force_fullscreen";
    static final String EXTRA_UPDATE_INFO_CHECK = "updatehelper.update_info_check";
    public static final String EXTRA_DISPLAY_ERROR_IF_UPDATE_FAILED = "updatehelper.display_error_if_update_failed";
    
    // Keys for saved state
    private static final String NEW_SW_VERSION = "updatehelper.new_sw_version";
    private static final String NEW_SW_SIZE = "updatehelper.new_sw_size";
    private static final String NEW_SW_FORCED = "updatehelper.new_sw_forced";
    /**
     * startingDialog is saved so the DIALOG_UPDATE_STARTED dialog keeps the same dialog type after
     * recreation.
     */
    private static final String STARTING_DIALOG = "updatehelper.starting_dialog";
    
    // Key for the saved activation type
    static final String BUNDLE_ACTIVATION_TYPE = "updatehelper.bundle_activation_type";

    // Dialog tags
    private static final String DIALOG_UPDATE_STARTED = "updatehelper.update_started";
    private static final String DIALOG_DOWNLOADING_SW = "updatehelper.downloading_sw";
    private static final String DIALOG_UPDATE_CONFIRM_SW_INSTALL = "updatehelper.confirm_sw_install";
    private static final String DIALOG_UPDATE_CONFIRM_SW_DL = "updatehelper.confirm_sw_dl";
    private static final String DIALOG_SUBS_REMOVED = "updatehelper.subs_removed";
    private static final String DIALOG_CONFIRM_SUBSCRIPTION_KEY_CHANGE = "updatehelper.confirm_subscription_key_change";
    private static final String DIALOG_UPDATE_FAILED = "updatehelper.update_failed";
    
    // New SW version and size received during SW update
    private String newSwVersion;
    /**
     * Dialogs receive this value divided by 1024 with integer division, so 5000000 is shown as
     * 4882.
     */
    private int newSwSize;

    // Indicate whether the new SW is forced upgrade
    private boolean newSwForced;

    /**
     * Dialog type used for DIALOG_UPDATE_STARTED. It is taken from the intent only when that extra
     * is non-zero, and is set to 3 after a confirmed key change.
     */
    private int startingDialog;
    private String subscriptionKey;
    private String subscriptionKeyChange;
    /**
     * -11 is the default when no extra is given. finishWithResult compares this value with -11, 11
     * and 12 to choose how to end.
     */
    private int activationType = -11;
    private boolean updateInfoCheck;
    private boolean displayErrorIfUpdateFailed;

    /**
     * Tags of dialogs that wait for the user. While one of them is showing, startUpdateCheck
     * returns early so a resume does not restart the updater behind the pending choice.
     */
    private final Set<String> dialogIds = new HashSet<String>(Arrays.asList(DIALOG_UPDATE_CONFIRM_SW_INSTALL,
            DIALOG_UPDATE_CONFIRM_SW_DL, DIALOG_SUBS_REMOVED, DIALOG_CONFIRM_SUBSCRIPTION_KEY_CHANGE, DIALOG_UPDATE_FAILED));

    private boolean subscriptionForceFullscreen;
    /**
     * Holds the result code for the DIALOG_UPDATE_FAILED error dialog; it is set in
     * finishWithResult just before that dialog is shown.
     */
    private int failureCode;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Whatever activationType is restored here is always replaced by the intent value read
        // below, which defaults to -11.
        if (savedInstanceState != null) {
            newSwVersion = savedInstanceState.getString(NEW_SW_VERSION);
            newSwSize = savedInstanceState.getInt(NEW_SW_SIZE);
            newSwForced = savedInstanceState.getBoolean(NEW_SW_FORCED);
            startingDialog = savedInstanceState.getInt(STARTING_DIALOG);
            activationType = savedInstanceState.getInt(BUNDLE_ACTIVATION_TYPE);
        }

        // A key-change request only asks for confirmation. In that case subscriptionKey and
        // updateInfoCheck keep their defaults, and startingDialog keeps any restored value.
        if (getIntent().getStringExtra(EXTRA_SUBSCRIPTION_KEY_CHANGE) != null) {
            subscriptionKeyChange = getIntent().getStringExtra(EXTRA_SUBSCRIPTION_KEY_CHANGE);
            activationType = getIntent().getIntExtra(EXTRA_ACTIVATION_TYPE, -11);

            displayErrorIfUpdateFailed = getIntent().getBooleanExtra(EXTRA_DISPLAY_ERROR_IF_UPDATE_FAILED, false);
            showDialog(DIALOG_CONFIRM_SUBSCRIPTION_KEY_CHANGE);

        } else {

            // Acquire the starting dialog code
            int startDialogCode = getIntent().getIntExtra(EXTRA_DIALOG_CODE, 0);
            if (startDialogCode != 0)
                startingDialog = startDialogCode;

            // a 28-character key is used as is, other non-empty keys are formatted first
            String key = getIntent().getStringExtra(EXTRA_SUBSCRIPTION_KEY);
            // An empty key leaves subscriptionKey null, so onStateA queries without a key.
            if (key != null) {
                if (key.length() == 28) {
                    subscriptionKey = key;

                } else if (key.length() > 0) {
                    subscriptionKey = UiHelper.formatActivationCode(key);
                }
            }

            activationType = getIntent().getIntExtra(EXTRA_ACTIVATION_TYPE, -11);
            updateInfoCheck = getIntent().getBooleanExtra(EXTRA_UPDATE_INFO_CHECK, false);
            displayErrorIfUpdateFailed = getIntent().getBooleanExtra(EXTRA_DISPLAY_ERROR_IF_UPDATE_FAILED, false);
        }


        // The extra defaults to true, so full screen is kept unless the extra says otherwise or
        // activationType is 11.
        subscriptionForceFullscreen = getIntent().getBooleanExtra(EXTRA_SUBSCRIPTION_FORCE_FULLSCREEN, true);
        if (activationType == 11 || !subscriptionForceFullscreen) {
            // keep the status bar visible
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                    );
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save new SW info; alternatively, we could display another dialog
        outState.putString(NEW_SW_VERSION, newSwVersion);
        outState.putInt(NEW_SW_SIZE, newSwSize);
        outState.putBoolean(NEW_SW_FORCED, newSwForced);
        outState.putInt(STARTING_DIALOG, startingDialog);
        outState.putInt(BUNDLE_ACTIVATION_TYPE, activationType);
    }

    @Override
    public void onPause() {
        // Releasing the claim and dropping the listener here stops updater callbacks from reaching
        // this activity while it is paused. onResume claims again through startUpdateCheck.
        UpdaterManagerClient.getInstance().release(UpdateHelperActivity.class);
        UpdaterManagerClient.getInstance().removeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, the first one included, so the update flow starts only when the
        // activity is in the foreground.
        startUpdateCheck();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the key-change confirmation is rebuilt on a configuration change.
        if (UpdateHelperActivity.this.dialogTag != null) {
            if (UpdateHelperActivity.this.dialogTag.equals(DIALOG_CONFIRM_SUBSCRIPTION_KEY_CHANGE)) {
                AppDialog.refreshDialog(DIALOG_CONFIRM_SUBSCRIPTION_KEY_CHANGE, this);
            }
        }
    }

    private void startUpdateCheck() {
        // check if Update Helper is running
        boolean isUpdateHelperActivated = SoftwareUpdatePackageUtility.isInstallHelperActive();
        if (!isUpdateHelperActivated) {
            SoftwareUpdatePackageUtility.checkAndCleanPackage(this);
        }
        if (isUpdateHelperActivated) {
            finishWithResult(11);
            return;
        }

        // contains(null) is false, so the check goes on when no dialog is showing.
        if(dialogIds.contains(dialogTag) == true) return;

        // try to claim the updater
        if (UpdaterManagerClient.getInstance().claim(UpdateHelperActivity.class)) {
            UpdaterManagerClient.getInstance().addListener(this);
            // start the update
            showDialog(DIALOG_UPDATE_STARTED);
            // With updateInfoCheck set, onStateA(1) is called directly to send the query with the
            // subscription key; otherwise the updater is asked to start.
            if (updateInfoCheck) {
                // query for software updates
                onStateA(1);
            } else {
                // request SW update
                UpdaterManagerClient.getInstance().notifyStart();
            }
        } else {
            handleUpdaterState();
        }
    }
    
    /**
     * Called when the claim fails. addListener both registers this activity for callbacks and
     * returns the updater's current state code, and that code picks what to show. Codes not listed
     * show nothing.
     */
    private void handleUpdaterState() {
        final int updaterState = UpdaterManagerClient.getInstance().addListener(this);
        switch (updaterState) {
        case 61:
            // start the update
            showDialog(DIALOG_UPDATE_STARTED);
            if (updateInfoCheck) {
                // query for software updates
                onStateA(1);
            } else {
                // request SW update
                UpdaterManagerClient.getInstance().notifyStart();
            }
            break;
        // These states only show the started dialog and wait for callbacks.
        case 62:
        case 63:
        case 64:
        case 68:
            showDialog(DIALOG_UPDATE_STARTED);
            break;
        // The new software info is rebuilt from stored settings and passed to onItem with result
        // 1. onItem then tries to claim again and does nothing more if that claim fails.
        case 65:
            // SW info already retrieved, proceed as if there was new software
            FsmsUpdateInformation info = FsmsUpdateInformation.getInstance(this);
            onItem(1, new UpdateInfo(info.getSettingValue9(), info.getTimeout(), info.isFlagEnabled21()));
            break;
        case 69:
            UpdaterManagerClient.getInstance().notifyFinish();
            break;
        case 70:
            showDialog(DIALOG_DOWNLOADING_SW);
            break;
        case 71:
            SoftwareUpdatePackageUtility.installPackage(this, SoftwareUpdatePackageUtility.getPackagePath());
            finishWithResult(11);
            break;
        default:
            break;
        }
    }

    /**
     * This is the common exit path. It clears the new software info, dismisses the dialog, and
     * drops the listener and the claim before setting the result, so no callback can arrive
     * afterwards.
     */
    private void finishWithResult(int result) {
        newSwVersion = null;
        newSwSize = 0;
        newSwForced = false;

        dismissDialog();
        UpdaterManagerClient.getInstance().removeListener(this);
        UpdaterManagerClient.getInstance().release(UpdateHelperActivity.class);

        setResult(result);
        // For example, result -20 with activationType -11 resets protection and shows the removal
        // dialog without calling finish. The finish happens when that dialog is dismissed.
        if ((result == -20 || result == -22)
                && activationType == -11) {

            // reset the protection manager
            ProtectionManager.getInstance().reset(MobileSecurityApplication.getInstance());
            
            // subscription has been removed -> show dialog
            showDialog(DIALOG_SUBS_REMOVED);

        } else if (activationType == 12 && displayErrorIfUpdateFailed) {
            // show an error dialog if the update failed
            if (result != -1) {
                this.failureCode = result;
                showDialog(DIALOG_UPDATE_FAILED);
            } else {
                UiHelper.showSubscriptionToast(this, R.string.update_current);
                finish();
            }
        } else {
            finish();
        }
        
        // Runs after any finish() above. The event is tracked whenever activationType is 12 and
        // result is -1, whatever the value of displayErrorIfUpdateFailed.
        if (activationType == 12 && result == -1) {
            TrackingHelper.getInstance().trackEvent(17);
        }
    }

    @Override
    protected final String resolveDialog(String tag) {
        if (DIALOG_UPDATE_STARTED.equals(tag)) {
            return AppDialog.showDialog(startingDialog, null, DIALOG_UPDATE_STARTED, this, this);

        } else if (DIALOG_DOWNLOADING_SW.equals(tag)) {
            Bundle args = new Bundle();
            args.putInt("param1", newSwSize / 1024);
            return AppDialog.showDialog(2, args, DIALOG_DOWNLOADING_SW, this, this);

        } else if (DIALOG_UPDATE_CONFIRM_SW_INSTALL.equals(tag)) {
            return AppDialog.showDialog(203, null, DIALOG_UPDATE_CONFIRM_SW_INSTALL, this, this);

        }else if (DIALOG_CONFIRM_SUBSCRIPTION_KEY_CHANGE.equals(tag)) {
            
            return AppDialog.showDialog(209, null, DIALOG_CONFIRM_SUBSCRIPTION_KEY_CHANGE, this, this);

        } else if (DIALOG_UPDATE_CONFIRM_SW_DL.equals(tag)) {
            // newSwVersion is set by onItem and cleared by finishWithResult, so this dialog
            // depends on onItem having run first.
            Bundle args = new Bundle();
            args.putString("param1", newSwVersion);
            args.putInt("param2", newSwSize / 1024);
            return AppDialog.showDialog(202, args, DIALOG_UPDATE_CONFIRM_SW_DL, this, this);

        } else if (DIALOG_SUBS_REMOVED.equals(tag)) {
            // show the error dialog
            return UiHelper.createErrorDialog(-20, this, this, DIALOG_SUBS_REMOVED);
        } else if (DIALOG_UPDATE_FAILED.equals(tag)) {
            return UiHelper.createErrorDialog(failureCode, this, this, DIALOG_UPDATE_FAILED);
        }
        return null;
    }

    @Override
    public final void onDialogDismissed(int dialogType, String dialogId) {
        super.onDialogDismissed(dialogType, dialogId);

        if (DIALOG_UPDATE_CONFIRM_SW_DL.equals(dialogId)) {
            if (dialogType == 2) {
                // The claim is taken again before the download dialog is shown; if it cannot be
                // claimed, the activity ends with result 10.
                if (UpdaterManagerClient.getInstance().claim(UpdateHelperActivity.class)) {
                    // show the downloading dialog
                    showDialog(DIALOG_DOWNLOADING_SW);
                    // start the download
                    UpdaterManagerClient.getInstance().notifyError();
                } else {
                    finishWithResult(10);
                }
            } else {
                finishWithResult(12);
            }
        }  else if (DIALOG_UPDATE_CONFIRM_SW_INSTALL.equals(dialogId)) {
            if (dialogType == 2) {
                // install package
                SoftwareUpdatePackageUtility.installPackage(this, SoftwareUpdatePackageUtility.getPackagePath());
                finishWithResult(11);
            } else {
                // the user cancelled, delete the existing package
                SoftwareUpdatePackageUtility.deletePackageFile();
                finishWithResult(13);
            }
        } else if (DIALOG_CONFIRM_SUBSCRIPTION_KEY_CHANGE.equals(dialogId)) {
            // cancel the notification
            if(dialogType == 2) {
                new NotificationHelper(MobileSecurityApplication.getInstance()).notificationManager.cancel(-40);
            }

            // A null subscriptionKeyChange leads to finish even after confirmation, although the
            // notification has already been cancelled.
            if (dialogType == 2 && subscriptionKeyChange != null) {
                // store the new subscription key and restart the update
                ApplicationSettings.isBatchEditing().storeValue(ApplicationSettings.Key.LONG_SUBSCRIPTION_NUMBER, this.subscriptionKeyChange);
                subscriptionKey = subscriptionKeyChange;
                // The restarted flow uses dialog type 3. When onStateA(1) sends the new key, the
                // key is cleared afterwards because subscriptionKeyChange is set.
                this.startingDialog = 3;
                startUpdateCheck();
            } else {
                finish();
            }
            
        // if subscription has been removed -> return to the main activity
        } else if (DIALOG_SUBS_REMOVED.equals(dialogId)) {
            // CLEAR_TOP removes the activities above an existing MainActivity instead of stacking
            // a new one on top.
            Intent intent = new Intent(MobileSecurityApplication.getInstance(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (DIALOG_UPDATE_FAILED.equals(dialogId)) {
            finish();
        }
    }

    @Override
    public final void onResult(final ScanVerdict verdict) {
        // The progress of the downloading dialog is driven by the verdict's two codes.
        AppDialog.setProgress(DIALOG_DOWNLOADING_SW, this, verdict.verdictCode, verdict.detailCode);
    }

    @Override
    public final void onStateA(int result) {
        if (result == 1) {
            // start the query
            if (subscriptionKey == null || subscriptionKey.length() == 0) {
                UpdaterManagerClient.getInstance().notifyUpdate(null, false);
            } else {
                // A key of exactly 28 characters is sent with the flag true; a formatted key of
                // any other length is sent with false.
                UpdaterManagerClient.getInstance().notifyUpdate(subscriptionKey,subscriptionKey.length() == 28);
                // if different subscription key do not save
                if (subscriptionKeyChange != null) {
                    // Once the key is cleared, any later query in this activity goes out without a
                    // key.
                    subscriptionKey = null;
                }
            }
        } else {
            finishWithResult(result);
        }
    }

    @Override
    public final void onItem(int result, UpdateInfo update) {
        // Any result other than 1 ends the activity with that result code.
        if (result == 1) {

            newSwVersion = update.label;
            newSwSize = update.code;
            newSwForced = update.enabled;

            // check state
            if (UpdaterManagerClient.getInstance().claim(UpdateHelperActivity.class)) {
                // subscription update checked only?
                if (updateInfoCheck) {
                    // A query-only run ends with -1, which counts as success, without asking the
                    // updater to finish.
                    finishWithResult(-1);
                    
                } else {
                    // request a remote settings refresh
                    if (this.activationType != 11) {
                        RemoteSettingsService.start(this,
                                new Intent(this, RemoteSettingsService.class).putExtra("rss.extra.show_notification", true));
                    }

                    UpdaterManagerClient.getInstance().notifyFinish();
                }
            }
        } else {
            // error
            finishWithResult(result);
        }
    }

    @Override
    public final void onStateB(int result) {
        // On success the update status is marked complete and the activity ends with -1. For
        // activationType 12 that ending shows the up-to-date toast.
        if (result == 1) {
            UpdateStatus.markCompleted();
            finishWithResult(-1);
        } else {
            finishWithResult(result);
        }
    }

    @Override
    public final void onStateC(int result) {
        // On success the package is installed and the activity ends with result 11, the same as
        // the other install paths.
        if (result == 1) {
            // install package
            SoftwareUpdatePackageUtility.installPackage(this, SoftwareUpdatePackageUtility.getPackagePath());
            finishWithResult(11);
        } else {
            finishWithResult(result);
        }
    }

    @Override
    public final String getScreenName() {
        // Fixed identifier reported as this screen's name.
        return "update_helper_activity";
    }
}
