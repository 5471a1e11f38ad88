/*
 * Runs the settings screen: notification and tracking toggles, a data-usage spinner, entry of a
 * new license key that leads to an activation flow, and a device reset that needs a security code
 * when parental control is active. Clicks, dialog results and settings-change callbacks are mostly
 * turned into Handler messages, and handleMessage does the work on the main loop. onResume
 * registers the settings listener and rereads every toggle; onPause unregisters it and drops all
 * pending messages. The activation result travels from onActivityResult through updateResult into
 * the error dialog, and updateResult and relaunchEditor survive recreation through the saved
 * state.
 */
package com.telteno.ms.ui;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.common.PackageUtility;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsNotification;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.EnterSecurityCodeDialog;
import com.telteno.ms.ui.dialogs.SettingsWifiOnlyDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import app.scan.ActivationState;
import app.scan.ChangeListener;
import app.scan.FeatureFlag;
import app.scan.ProtectionManager;
import app.scan.ScanServiceClient;

public class SettingsActivity extends BaseFullScreenActivity implements AdapterView.OnItemSelectedListener,
        BaseDialog.DialogResultListener, View.OnClickListener, ChangeListener, Handler.Callback,
        FsmsSimpleSwitchItem.OnCheckedChangeListener
{
    //region CONSTANTS
    private static final String DIALOG_LICENSE_KEY_EDITOR   = "settings.license_key_editor";
    /**
     * Fragment tag used for the activation error dialog; resolveDialog builds it from
     * updateResult.
     */
    private static final String UPDATE_ERROR_DIALOG_KEY     = "settings.update_error_dialog";
    private static final String DIALOG_WIFI_ONLY            = "settings.wifi_only";
    private static final String KEY_UPDATE_RESULT           = "settingsactivity.update_result";
    private static final String KEY_RELAUNCH_EDITOR         = "settingsactivity.relaunch_editor";
    private static final String KEY_LICENSEKEY              = "settings.licenseKey";
    /**
     * Request code for the activation screen; onActivityResult ignores every other code.
     */
    private static final int UPDATE_REQUEST_CODE            = 127;
    /**
     * Marks "no pending activation result"; updateResult is set back to it once a result is
     * handled or its error dialog is dismissed.
     */
    private static final int UPDATE_ERROR                   = 142;
    //endregion

    //region MESSAGES
    private static final int MSG_REFRESH_SETTING_ITEMS      = 1;
    private static final int MSG_SHOW_ENTER_SECURITY_CODE   = 3;
    private static final int MSG_START_RESET_DEVICE         = 4;
    private static final int MSG_START_FORGOT_SECURITY_CODE = 5;
    private static final int MSG_SHOW_INCORRECT_SEC_CODE    = 6;
    private static final int MSG_SHOW_LICENSE_KEY_EDITOR    = 7;
    private static final int MSG_SHOW_ACTIVATION            = 8;
    private static final int MSG_SHOW_ACTIVATION_UI_RESULT  = 9;
    //endregion

    // region MEMBERS
    private Spinner dataUsageSpinner;
    private FsmsSimpleSwitchItem appNotificationsSwitch;
    private FsmsSettingItem browserEnforcementItem;
    private FsmsSettingItem inAppPushItem;
    private FsmsSettingItem installedAppSafeItem;
    private FsmsSettingItem bankingSiteItem;
    private FsmsSettingItem wifiWarnItem;
    private FsmsSettingItem trackingItem;
    private LinearLayout appNotificationsContainer;
    private Handler handler;
    private TextView summaryText;
    /**
     * Taken once from ApplicationSettings.isBatchEditing() when the activity is built, and used to
     * store the data-usage choice.
     */
    private final ApplicationSettings applicationSettings = ApplicationSettings.isBatchEditing();
    /**
     * Last result code from the activation screen, read by resolveDialog when the error dialog is
     * built.
     */
    private int updateResult = UPDATE_ERROR;
    /**
     * Set only when the activation result is -19; the error dialog's dismissal then reopens the
     * key editor once.
     */
    private boolean relaunchEditor = false;
    // endregion

    //region LIFECYCLE
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_layout);
        handler = new Handler(this);

        LinearLayout appNotificationsActiveError = findViewById(R.id.appNotificationsActiveError);
        LinearLayout appNotificationsDisabledError = findViewById(R.id.appNotificationsDisabledError);
        // On Oreo and later the disabled-notifications text becomes a link to the system
        // notification settings for this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String originString = getString(R.string.manage_system_notifications);
            boolean dateAfterOreoUpdate = false;

            // The stored date starts a 30-day window. An epoch value means no window has started
            // yet, and new Date(1) is written when the link is used.
            Date afterOreoDate = ApplicationSettings.isBatchEditing().getDate(ApplicationSettings.Key.OPEN_SETTINGS_AFTER_OREO_UPDATE);
            // Example: stored 1 March gives a limit of 31 March, so on 1 April current.after(date)
            // is true and dateAfterOreoUpdate becomes true. A stored Date(1) gives a limit 30 days
            // after the epoch, which has long passed, so it also counts as expired.
            if (afterOreoDate.after(new Date(0)))
            {
                Date currentDate = new Date();
                Calendar date = new GregorianCalendar();
                date.setTime(afterOreoDate);
                date.add(Calendar.DAY_OF_YEAR, 30);
                Calendar current = new GregorianCalendar();
                current.setTime(currentDate);

                boolean oreoUpdateInLast30Days = !current.after(date);
                dateAfterOreoUpdate = !oreoUpdateInLast30Days;
            }
            else
            {
                // The first visit stores the current time, starting the window;
                // dateAfterOreoUpdate stays false.
                ApplicationSettings.isBatchEditing().putDate(ApplicationSettings.Key.OPEN_SETTINGS_AFTER_OREO_UPDATE, new Date());
            }

            // The "notifications disabled" wording is used only while notifications are disabled
            // and the window has not expired.
            if (FsmsNotification.hasDisabledNotifications() && !dateAfterOreoUpdate)
                originString = getString(R.string.notifications_disabled);

            // Copied into a final local so the anonymous callback can read it.
            boolean finalUpdate = !dateAfterOreoUpdate;
            SettingsActivity activity = this;
            UiHelper.setLinkifiedText((TextView)findViewById(R.id.appNotificationsDisabledErrorText), originString, new UiHelper.ITextViewLinkCallback()
            {
                @Override
                public final void onLinkClick(View textView, URLSpan span)
                {
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                    activity.startActivity(intent);

                    if (finalUpdate)
                    {
                        // Writing Date(1) after the link is followed inside the window makes every
                        // later onCreate treat the window as expired.
                        ApplicationSettings.isBatchEditing().putDate(ApplicationSettings.Key.OPEN_SETTINGS_AFTER_OREO_UPDATE, new Date(1));
                    }
                }
            });
        }
        else
        {
            // Below Oreo the disabled-error block is shown and the active-error block hidden; on
            // Oreo and later both keep their layout visibility.
            appNotificationsActiveError.setVisibility(View.GONE);
            appNotificationsDisabledError.setVisibility(View.VISIBLE);
        }


        appNotificationsSwitch = (FsmsSimpleSwitchItem)findViewById(R.id.appNotificationsSettings);
        appNotificationsSwitch.setOnCheckedChangedListener(this);
        appNotificationsContainer = (LinearLayout)findViewById(R.id.appNotificationsContainer);

        installedAppSafeItem = (FsmsSettingItem)findViewById(R.id.safeInstalledAppsNotification);
        installedAppSafeItem.setOnClickListener(this);

        wifiWarnItem = (FsmsSettingItem)findViewById(R.id.wifiWarnNotification);
        MobileSecurityApplication.getInstance();
        wifiWarnItem.setOnClickListener(this);

        bankingSiteItem = (FsmsSettingItem)findViewById(R.id.bankingSiteNotification);
        // The banking row is clickable only while the banking-protection flag is active; otherwise
        // it is hidden.
        if (FeatureFlag.BANKING_PROTECTION.isActive(MobileSecurityApplication.getInstance()))
            bankingSiteItem.setOnClickListener(this);
        else
            bankingSiteItem.setVisibility(View.GONE);

        inAppPushItem = (FsmsSettingItem)findViewById(R.id.inAppPushNotifications);
        inAppPushItem.setOnClickListener(this);

        browserEnforcementItem = (FsmsSettingItem)findViewById(R.id.browserEnforcementNotification);
        browserEnforcementItem.setOnClickListener(this);

        trackingItem = (FsmsSettingItem)findViewById(R.id.aboutTracking);
        // When tracking is unavailable the whole tracking row is hidden, so trackingItem has no
        // click listener.
        if (TrackingHelper.isTrackingAvailable())
            trackingItem.setOnClickListener(this);
        else
            findViewById(R.id.listTracking).setVisibility(View.GONE);

        // Setting this transition on the container's parent animates the show and hide of
        // appNotificationsContainer over 200 ms when the master switch changes.
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.setDuration(200L);

        ViewGroup appNotGroup = (ViewGroup)appNotificationsContainer.getParent();
        appNotGroup.setLayoutTransition(layoutTransition);

        ActivationState.getInstance();
        if (!ActivationState.isEnabled())
            TextUtils.isEmpty(ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE));
        findViewById(R.id.buttonLicenseKeyEdit).setVisibility(View.GONE);

        // The "enter new license key" row is clickable only when UiHelper allows it; otherwise it
        // is hidden.
        if (UiHelper.hasEnterNewCodeOption(getResources()))
            findViewById(R.id.listEnterNewLicenseKey).setOnClickListener(this);
        else
            findViewById(R.id.listEnterNewLicenseKey).setVisibility(View.GONE);

        findViewById(R.id.listResetDevice).setOnClickListener(this);
        summaryText = (TextView) findViewById(R.id.summaryText);

        Intent intent = getIntent();
        if (intent.getBooleanExtra("do_uninstall", false))
        {
            // Clear the flag so the request is handled only once
            intent.removeExtra("do_uninstall");
            setIntent(intent);
            // Queued rather than run inline. If the activity pauses before the message is handled,
            // onPause removes it, and because the extra is already cleared the request is not
            // repeated.
            handler.sendEmptyMessage(MSG_SHOW_ENTER_SECURITY_CODE);
        }

        // Restores an activation result and editor-relaunch flag saved before recreation.
        if (savedInstanceState != null)
        {
            updateResult = savedInstanceState.getInt(KEY_UPDATE_RESULT);
            relaunchEditor = savedInstanceState.getBoolean(KEY_RELAUNCH_EDITOR);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The data-usage spinner is set up only when the anti-virus flag is enabled and the device
        // reports a mobile network type; otherwise the whole section is hidden.
        if (FeatureFlag.ANTI_VIRUS.isEnabled(this)
                && ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null)
        {
            // Each entry's value equals its list position (0, 1, 2), so setSelection with the
            // stored int picks the matching entry; a stored 2 selects the Wi-Fi-or-mobile entry.
            List<SpinnerWrapper> data = new ArrayList<SpinnerWrapper>();
            data.add(new SpinnerWrapper(0, getResources().getString(R.string.data_usage_none)));
            data.add(new SpinnerWrapper(1, getResources().getString(R.string.data_usage_wifi_only)));
            data.add(new SpinnerWrapper(2, getResources().getString(R.string.data_usage_wifi_or_mobile)));

            ArrayAdapter<SpinnerWrapper> adapter = new ArrayAdapter<SpinnerWrapper>(this,
                    android.R.layout.simple_spinner_item, data);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dataUsageSpinner = (Spinner)findViewById(R.id.dataUsageSpinner);
            dataUsageSpinner.setAdapter(adapter);
            dataUsageSpinner.setSelection(ApplicationSettings.isBatchEditing().getInt(ApplicationSettings.Key.AV_DATA_USAGE));
            dataUsageSpinner.setOnItemSelectedListener(this);
            // Returns early so the section-hiding line after the block runs only in the
            // unsupported case.
            return;
        }

        findViewById(R.id.scanDatausageSettings).setVisibility(View.GONE);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with the removal in onPause, so setting changes are handled only while the screen
        // is in the foreground. refreshSettingItems then picks up changes made while paused.
        ApplicationSettings.isBatchEditing().addListener(this);
        refreshSettingItems();
    }

    @Override
    public void onPause()
    {
        ApplicationSettings.isBatchEditing().removeListener((ChangeListener) this);
        // Drops every queued message, including pending refreshes, dialogs and reset requests.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keeps the pending result and relaunch flag across recreation, since the error dialog and
        // the editor relaunch depend on them.
        outState.putInt(KEY_UPDATE_RESULT, updateResult);
        outState.putBoolean(KEY_RELAUNCH_EDITOR, relaunchEditor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == UPDATE_REQUEST_CODE)
        {
            // The result is stored before the message is queued, because resolveDialog reads
            // updateResult when the error dialog is built.
            updateResult = resultCode;
            Message msg = handler.obtainMessage(MSG_SHOW_ACTIVATION_UI_RESULT, requestCode, resultCode);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void finish()
    {
        super.finish();

        // Applies the slide-out animation on every finish of this screen.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
    //endregion

    //region INTERFACE IMPLEMENTATIONS

    @Override
    protected final String resolveDialog(final String tag)
    {
        String res = null;
        // Only the key editor and the update error tags resolve; any other tag returns null.
        if (DIALOG_LICENSE_KEY_EDITOR.equals(tag))
            res = AppDialog.showDialog(AppDialog.DIALOG_KEY_EDITOR, null, DIALOG_LICENSE_KEY_EDITOR, this, this);
        else if (UPDATE_ERROR_DIALOG_KEY.equals(tag))
            res = UiHelper.createErrorDialog(updateResult, this, this, UPDATE_ERROR_DIALOG_KEY);

        return res;
    }

    @Override
    public final void onDialogDismissed(final int dialogCode, final String fragmentTag)
    {
        super.onDialogDismissed(dialogCode, fragmentTag);

        // A dismissal with code 2 from the key editor reads the editor text and queues activation
        // with that key in the message bundle.
        if (DIALOG_LICENSE_KEY_EDITOR.equals(fragmentTag) && (2 == dialogCode))
        {
            final String key = AppDialog.getEditorContent();

            Bundle bundle = new Bundle();
            bundle.putString(KEY_LICENSEKEY, key);
            final Message msg = handler.obtainMessage(MSG_SHOW_ACTIVATION);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
        else if (UPDATE_ERROR_DIALOG_KEY.equals(fragmentTag))
        {
            // Dismissing the error dialog clears the pending result so it is not shown again.
            updateResult = UPDATE_ERROR;

            if (relaunchEditor)
            {
                // Cleared first so the editor reopens only once per error. The empty message
                // carries arg1 0, so the typed key is kept.
                relaunchEditor = false;
                handler.sendEmptyMessage(MSG_SHOW_LICENSE_KEY_EDITOR);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id)
    {
        if (parent.getId() == R.id.dataUsageSpinner)
        {
            SpinnerWrapper spinnerItem = (SpinnerWrapper)parent.getItemAtPosition(position);
            int selection = spinnerItem.data;
            // Acts only when the choice differs from the stored value. The callback that follows
            // setSelection with the stored value, including the revert in onDialogResult,
            // therefore does nothing.
            if (selection != ApplicationSettings.isBatchEditing().getInt(ApplicationSettings.Key.AV_DATA_USAGE))
            {
                // Wi-Fi only is not stored here; the confirmation dialog's result decides.
                if (selection == 1)
                {
                    SettingsWifiOnlyDialog dialog = new SettingsWifiOnlyDialog();
                    dialog.show(getSupportFragmentManager(), DIALOG_WIFI_ONLY);
                }
                else
                {
                    // Other choices are stored at once as a JSON int produced by the settings'
                    // gson.
                    applicationSettings.storeValue(
                            ApplicationSettings.Key.AV_DATA_USAGE,
                            applicationSettings.gson.toJson(Integer.valueOf(selection), int.class));
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        //Does nothing intentionally
    }

    @Override
    public final void onDialogResult(final String tag, final int act, final Bundle res)
    {
        if (DIALOG_WIFI_ONLY.equals(tag))
        {
            if (Activity.RESULT_OK == act)
            {
                applicationSettings.storeValue(
                        ApplicationSettings.Key.AV_DATA_USAGE,
                        applicationSettings.gson.toJson(Integer.valueOf(1), int.class));
            }
            // The spinner is reset from storage whether or not the user confirmed. Example: stored
            // 2, user picks 1 and cancels, and the spinner returns to position 2.
            dataUsageSpinner.setSelection(ApplicationSettings.isBatchEditing().getInt(
                    ApplicationSettings.Key.AV_DATA_USAGE));
        }
        else if ("kjhrf9yf".equals(tag))
        {
            // For the security-code dialog, OK with a correct code starts the reset and a wrong
            // code shows a toast. OK with a null bundle does nothing, and the neutral button opens
            // the forgot-code screen.
            if (Activity.RESULT_OK == act)
            {
                if (res == null)
                    return;

                boolean isSecCodeCorrect = res.getBoolean("enter_security_code_dlg_is_code_correct");
                if (isSecCodeCorrect)
                {
                    /* checking code is correct */
                    handler.sendEmptyMessage(MSG_START_RESET_DEVICE);
                }
                else
                {
                    handler.sendEmptyMessage(MSG_SHOW_INCORRECT_SEC_CODE);
                }
            }
            else if (DialogInterface.BUTTON_NEUTRAL == act)
                handler.sendEmptyMessage(MSG_START_FORGOT_SECURITY_CODE);
        }
    }

    @Override
    public void onClick(View view)
    {
        // Each toggle stores the opposite of its item's current checked state; the item's display
        // is updated by refreshSettingItems, not here.
        if (view.getId() == R.id.aboutTracking)
        {
            ApplicationSettings settings = ApplicationSettings.isBatchEditing();
            settings.storeValue(ApplicationSettings.Key.TRACKING_ALLOWED,
                    settings.gson.toJson(Boolean.valueOf(!trackingItem.isChecked()), boolean.class));
        }
        else if (view.getId() == R.id.safeInstalledAppsNotification)
            FsmsNotification.SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION.setEnabled(!installedAppSafeItem.isChecked());
        else if (view.getId() == R.id.wifiWarnNotification)
            FsmsNotification.SHOW_WIFI_WARN_NOTIFICATION.setEnabled(!wifiWarnItem.isChecked());
        else if (view.getId() == R.id.bankingSiteNotification)
            FsmsNotification.SHOW_TRUSTED_BANKING_SITE_NOTIFICATION.setEnabled(!bankingSiteItem.isChecked());
        else if (view.getId() == R.id.browserEnforcementNotification)
            FsmsNotification.SHOW_BROWSER_ENFORCEMENT_NOTIFICATION.setEnabled(!browserEnforcementItem.isChecked());
        else if (view.getId() == R.id.inAppPushNotifications)
            FsmsNotification.SHOW_IN_APP_PUSH_NOTIFICATION.setEnabled(!inAppPushItem.isChecked());
        else if (view.getId() == R.id.buttonLicenseKeyEdit)
        {
            final Intent lic = new Intent(this, AccountDetailsActivity.class);
            startActivity(lic);
        }
        else if (view.getId() == R.id.listResetDevice)
            handler.sendEmptyMessage(MSG_SHOW_ENTER_SECURITY_CODE);
        else if (view.getId() == R.id.listEnterNewLicenseKey)
        {
            Message msg = handler.obtainMessage(MSG_SHOW_LICENSE_KEY_EDITOR);
            // arg1 1 clears the editor text before the editor is shown.
            msg.arg1 = 1;
            handler.sendMessage(msg);
        }
    }

    @Override
    public final void onCheckedChanged(FsmsSimpleSwitchItem itemView, boolean isChecked)
    {
        if (itemView.getId() == R.id.appNotificationsSettings)
        {
            // The master switch stores its new state and queues a refresh so the sub-items and the
            // container's visibility follow.
            FsmsNotification.SHOW_APP_NOTIFICATIONS.setEnabled(isChecked);
            handler.sendEmptyMessage(MSG_REFRESH_SETTING_ITEMS);
        }
    }

    @Override
    public final void onChanged(Object sender)
    {
        // The listener assumes the sender is an ApplicationSettings.Key; only tracking and
        // app-notification changes trigger a refresh.
        ApplicationSettings.Key key = (ApplicationSettings.Key) sender;
        if (key == ApplicationSettings.Key.TRACKING_ALLOWED || key == ApplicationSettings.Key.APP_NOTIFICATIONS)
        {
            handler.sendEmptyMessage(MSG_REFRESH_SETTING_ITEMS);
        }
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        boolean res = true;
        switch (msg.what)
        {
            case MSG_REFRESH_SETTING_ITEMS:
                refreshSettingItems();
                break;
            case MSG_SHOW_ENTER_SECURITY_CODE:
                // A security code is asked for only while parental control is active; otherwise
                // the reset message is queued directly.
                if (FeatureFlag.PARENTAL_CONTROL.isActive(this))
                {
                    EnterSecurityCodeDialog dialog = new EnterSecurityCodeDialog();
                    dialog.show(getSupportFragmentManager(), "kjhrf9yf");
                }
                else
                    handler.sendEmptyMessage(MSG_START_RESET_DEVICE);

                break;
            case MSG_START_RESET_DEVICE:
                // Reset sequence: track the event, run PackageUtility.reset(), cancel any running
                // scan if a feature controller exists, then send an ordered broadcast.
                TrackingHelper.getInstance().trackEvent(23);

                PackageUtility.reset();

                final ScanServiceClient client = ProtectionManager.getInstance().featureController;
                if (client != null)
                {
                    client.cancelScan();
                }

                Intent intent = new Intent("telteno.CustomBroadcastIntent.password_verification_success");
                intent.putExtra("com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED", false);
                // The receiver passed here runs last, after the broadcast's other receivers, and
                // calls PackageUtility.reset(context) only when the action matches.
                MobileSecurityApplication.getInstance().sendOrderedBroadcast(intent, null,
                        new BroadcastReceiver()
                        {
                            @Override
                            public void onReceive(Context context, Intent intent)
                            {
                                final String action = intent.getAction();
                                if ("telteno.CustomBroadcastIntent.password_verification_success".equals(action))
                                {
                                    PackageUtility.reset(context);
                                }
                            }
                        }, null, Activity.RESULT_OK, null, null);
                break;
            case MSG_START_FORGOT_SECURITY_CODE:
                Intent forgotPasswordIntent =
                        new Intent(this, ForgotSecurityCodeActivity.class);
                startActivity(forgotPasswordIntent);
                break;
            case MSG_SHOW_INCORRECT_SEC_CODE:
                Toast.makeText(this, R.string.incorrect_activation_code,
                        Toast.LENGTH_SHORT).show();
                break;
            case MSG_SHOW_LICENSE_KEY_EDITOR:
                if (msg.arg1 == 1)
                    AppDialog.reset();
                showDialog(DIALOG_LICENSE_KEY_EDITOR);
                break;
            case MSG_SHOW_ACTIVATION:
                Bundle msgBundle = msg.getData();
                // The typed key is formatted before being handed to the activation screen.
                final String licKey = UiHelper.formatActivationCode(msgBundle.getString(KEY_LICENSEKEY));

                Intent activationIntent = new Intent(this, UpdateHelperActivity.class);

                activationIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                activationIntent.putExtra("updatehelper.starting_dialog_code", 1);
                activationIntent.putExtra("updatehelper.subscription_key", licKey);
                activationIntent.putExtra("updatehelper.activation_type", 12);
                activationIntent.putExtra("updatehelper.subscription_force_fullscreen", false);

                // Started for a result so onActivityResult can route the outcome back through
                // MSG_SHOW_ACTIVATION_UI_RESULT.
                startActivityForResult(activationIntent, UPDATE_REQUEST_CODE);
                break;
            case MSG_SHOW_ACTIVATION_UI_RESULT:
                int requestCode = msg.arg1;
                int resultCode = msg.arg2;

                // Codes -1 and 1 show a toast, 0 and 10 to 13 show nothing, and any other code
                // opens the error dialog. Example: -19 sets relaunchEditor, builds the dialog from
                // updateResult -19, and its dismissal reopens the editor.
                switch (resultCode)
                {
                    case -1:
                        UiHelper.showSubscriptionToast(this, R.string.oob_eula_details_header);
                        break;
                    case 0:
                        break;
                    case 1:
                        UiHelper.showSubscriptionToast(this, R.string.oob_eula_details_header);
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        break;
                    default:
                        relaunchEditor = resultCode == -19;
                        showDialog(UPDATE_ERROR_DIALOG_KEY);
                        break;
                }

                /* reset the handled result unless a dialog is still showing */
                if (dialogTag == null)
                    updateResult = UPDATE_ERROR;
                break;
            default:
                res = false;
                break;
        }
        return res;
    }

    /**
     * Re-reads every toggle from storage. The Wi-Fi item is updated only while visible, and the
     * container follows the master switch.
     */
    private void refreshSettingItems()
    {
        trackingItem.setChecked(ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.TRACKING_ALLOWED));
        appNotificationsSwitch.setChecked(FsmsNotification.SHOW_APP_NOTIFICATIONS.isEnabled());
        installedAppSafeItem.setChecked(FsmsNotification.SHOW_INSTALLED_APP_IS_SAFE_NOTIFICATION.isEnabled());
        if (wifiWarnItem.getVisibility() == View.VISIBLE)
            wifiWarnItem.setChecked(FsmsNotification.SHOW_WIFI_WARN_NOTIFICATION.isEnabled());
        bankingSiteItem.setChecked(FsmsNotification.SHOW_TRUSTED_BANKING_SITE_NOTIFICATION.isEnabled());
        browserEnforcementItem.setChecked(FsmsNotification.SHOW_BROWSER_ENFORCEMENT_NOTIFICATION.isEnabled());
        inAppPushItem.setChecked(FsmsNotification.SHOW_IN_APP_PUSH_NOTIFICATION.isEnabled());
        appNotificationsContainer.setVisibility(FsmsNotification.SHOW_APP_NOTIFICATIONS.isEnabled() ? View.VISIBLE : View.GONE);
        // The header text always uses the fixed product name.
        summaryText.setText(getString(R.string.fsms_settings_header, "Mobile Security"));
    }
    //endregion

    //region WRAPPER
    class SpinnerWrapper
    {
        final Integer data;
        private final String description;

        public SpinnerWrapper(Integer dataSource, String description)
        {
            this.data = dataSource;
            this.description = description;
        }

        @Override
        public String toString()
        {
            return description;
        }
    }
    //endregion

    @Override
    public final String getScreenName()
    {
        // Fixed name this screen reports as its screen name.
        return "settings_activity";
    }
}
