/*
 * Runs activation as a sequence of states driven by handler messages. onCreate picks a starting
 * state from saved instance state, a stored activation code or the subscription's service state.
 * Each onResume calls refreshState, which turns that state into a message for handleMessage. A key
 * comes from tryActivationTypes or the code dialog and goes to UpdateHelperActivity; protection is
 * then started, and ProtectionManager callbacks lead to the main screen or to an error dialog
 * whose dismissal decides the next step. onPause drops the listener and every queued message, so
 * the flow advances only in the foreground and resumes from the saved fields.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.common.DeviceComplianceChecker;
import com.telteno.ms.R;
import com.telteno.ms.activation.ActivationKeyFetcher;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.engine.UpgradeInformation;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.updater.UpdaterService;
import com.telteno.ms.ui.dialogs.ActivateWithCodeDialog;
import com.telteno.ms.ui.dialogs.BaseDialog;

import java.io.File;
import java.util.Arrays;

import app.scan.ActivationState;
import app.scan.DeviceAdminHelper;
import app.scan.FeatureFlag;
import app.scan.LicenceLoader;
import app.scan.ProtectionManager;
import app.scan.SecureStorage;
import app.scan.StorageContext;
import app.scan.SubscriptionManager;
import app.scan.UpdateScheduler;

/**
 * The Handler built in onCreate is tied to the thread running onCreate, so every MSG_ step below
 * runs there, one at a time, in the order posted.
 */
public class WelcomeScreenActivity extends BaseFullScreenActivity
    implements View.OnClickListener,
               Handler.Callback,
               ProtectionManager.StateListener,
               BaseDialog.DialogResultListener
{
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; both sides must use
     * the same names or a recreated screen starts over from stored settings.
     */
    private static final String STATE_CURRENT_STATE = "wsa.current_state";
    private static final String STATE_CURRENT_ERROR = "wsa.current_error";
    private static final String STATE_SUBS_KEY = "wsa.subscription_key";
    private static final String STATE_ACTIVATION_FILE_PATH = "wsa.activation.file.path";
    private static final String STATE_WAITING_FOR_REMOTE_SETTINGS = "wsa.waiting.remote_settings";

    /**
     * Read in onNewIntent; when present, activation starts at once with that code instead of
     * searching the configured key sources.
     */
    private static final String EXTRA_SUBSCRIPTION_CODE = "wsa.extra.subscription.code";

    /**
     * Dialog tags: resolveDialog builds the two error dialogs from them, and onDialogDismissed
     * reacts only to those two.
     */
    private static final String DLG_ERROR_ACTIVATING = "wsa.error.activating";
    private static final String DLG_ERROR_GENERIC = "wsa.error.general";
    private static final String DLG_INITIALIZING = "wsa.progress.intializing";
    /**
     * Fragment tag used by MSG_ASK_SUBSCODE to find an existing code dialog, so a second copy is
     * not added.
     */
    private static final String DLG_SUBS_KEY_EDITOR = "wsa.subskey.editor";

    /**
     * Compared with the entries of the R.array.activation_types resource; that array's order
     * decides which key source tryActivationTypes tries first.
     */
    private static final String ACTIVATION_TYPE_LICENCE_XML = "ACTIVATION_TYPE_LICENCE_XML";
    private static final String ACTIVATION_TYPE_KEY_ASKED_DURING_ACTIVATION = "ACTIVATION_TYPE_KEY_ASKED_DURING_ACTIVATION";
    private static final String ACTIVATION_TYPE_BUILT_IN_KEY = "ACTIVATION_TYPE_BUILT_IN_KEY";
    private static final String ACTIVATION_TYPE_APK_FILE_NAME = "ACTIVATION_TYPE_APK_FILE_NAME";

    /**
     * Key used for the built-in activation type, and also when the code dialog returns without a
     * usable code.
     */
    private static final String BUILT_IN_SUBSCRIPTION_CODE = "YOUR_SUBSCRIPTION_CODE";

    /**
     * Compared with LicenceLoader.LicenceInfo.status; any other status means no licence file is
     * used.
     */
    private static final int LICENCE_STATUS_VALID = 2;
    private static final int LICENCE_STATUS_INVALID = 3;

    /**
     * Extras passed to UpdateHelperActivity by startUpdateHelper.
     */
    private static final String EXTRA_UPDATE_HELPER_SUBSCRIPTION_KEY = "updatehelper.subscription_key";
    private static final String EXTRA_UPDATE_HELPER_ACTIVATION_TYPE = "updatehelper.activation_type";
    private static final int UPDATE_HELPER_ACTIVATION_TYPE_ACTIVATION = 11;

    /**
     * Extra key carrying the DeviceComplianceChecker to DeviceComplianceActivity.
     */
    private static final String EXTRA_DEVICE_COMPLIANCE_INFO = "09f7u fgk";
    /**
     * Set to true by openMainScreen when MainActivity should begin a scan on arrival.
     */
    private static final String EXTRA_START_SCANNING = "intent_start_scanning";

    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them.
     */
    private static final int REQUEST_UPDATE_HELPER = 300;
    private static final int REQUEST_DEVICE_COMPLIANCE = 303;
    private static final int REQUEST_DIGITAL_PARENTING = 304;

    /**
     * Initializing state
     */
    private static final int STATE_INIT = 0;

    /**
     * Requesting subscription key
     */
    private static final int STATE_ASK_SUBS_CODE = 999;

    /**
     * Activating with the subscription key
     */
    private static final int STATE_ACTIVATING = 1000;

    /**
     * Activating protection
     */
    private static final int STATE_PROTECTION = 1001;

    /**
     * Protection is ready, main screen is about to be opened
     */
    private static final int STATE_REMOTE_SETTINGS = 1002;

    /**
     * Main screen is to be opened after an error dialog was dismissed
     */
    private static final int STATE_MAIN_LAUNCHED = 1004;

    /**
     * Subscription has expired after activation with a licence file, activation is retried
     */
    static final int STATE_ACTIVATION_FAILED = 1005;

    /**
     * Codes handled by handleMessage; any code not listed there resets the flow to STATE_INIT.
     */
    private static final int MSG_NEXT = 1;
    private static final int MSG_ASK_SUBSCODE = 3;
    private static final int MSG_PROTECTION_READY = 4;
    private static final int MSG_RETRY = 5;
    private static final int MSG_REMOTE_SETTINGS_READY = 6;
    private static final int MSG_SHOW_MAIN = 7;
    private static final int MSG_SHOW_ERROR = 8;

    /**
     * Created in onCreate; callbacks post to it instead of acting directly, and onPause clears its
     * queue.
     */
    private Handler handler;
    private TextView statusText;
    private View progressView;
    private Button continueButton;

    /**
     * Holds one of the STATE_ constants; refreshState maps it to the next step.
     */
    private int currentState = STATE_INIT;
    /**
     * Nonzero means an error is waiting to be shown; refreshState shows it before any other step,
     * and onDialogDismissed resets it to 0. Values set here are -19 for a missing key, a helper
     * result code other than OK or cancel, and state codes 1 or 32.
     */
    private int currentError = 0;
    /**
     * Snapshot taken when an error dialog is requested; resolveDialog builds the activation error
     * dialog from it, since currentError is cleared on dismissal.
     */
    private int pendingError;

    private String subscriptionKey = null;
    /**
     * Set only when the licence file found is invalid; together with an Expired service state it
     * routes to STATE_ACTIVATION_FAILED, and MSG_RETRY deletes that file.
     */
    private String activationFilePath = null;

    private final ProtectionManager activationManager = ProtectionManager.getInstance();

    private boolean waitingForRemoteSettings = false;
    /**
     * Name of the source the current key came from; onDialogDismissed checks it for the built-in
     * type.
     */
    private String activationType = null;
    private boolean signedInToDigiParenting = false; // used to avoid re-triggering it.

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A recreated screen resumes from the saved fields instead of recomputing the start state.
        if (savedInstanceState != null)
        {
            currentState = savedInstanceState.getInt(STATE_CURRENT_STATE);
            currentError = savedInstanceState.getInt(STATE_CURRENT_ERROR);
            subscriptionKey = savedInstanceState.getString(STATE_SUBS_KEY);
            activationFilePath = savedInstanceState.getString(STATE_ACTIVATION_FILE_PATH);
            waitingForRemoteSettings = savedInstanceState.getBoolean(STATE_WAITING_FOR_REMOTE_SETTINGS);
        }
        else
        {
            // normal starting flow
            // - get data that are fast to obtain, such as subscription code

            subscriptionKey = ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE);
            // A stored activation code goes straight to activation; without one, a service state
            // other than Undefined means a subscription already exists, so protection starts;
            // otherwise a key must be found.
            if (subscriptionKey != null)
            {
                currentState = STATE_ACTIVATING;
            }
            else
            {
                boolean hasSubscription = (SubscriptionManager.getInstance().updateInformation.getServiceState() != ServiceState.Undefined);
                if (hasSubscription)
                {
                    currentState = STATE_PROTECTION;
                }
                else
                {
                    currentState = STATE_ASK_SUBS_CODE;
                }
            }
        }
        
        // When the updater service is already running, the flow goes to protection, overriding
        // both the restored and the computed state.
        if (UpdaterService.isStarted())
        {
            currentState = STATE_PROTECTION;
        }

        setContentView(R.layout.activity_welcome_screen);

        View featureLayout = findViewById(R.id.welcome_screen_feature_layout);
        View titleLayout = findViewById(R.id.welcome_screen_title_layout);
        UiHelper.formatItemView(this, featureLayout, titleLayout, true);

        progressView = findViewById(R.id.commonitem_progress);
        continueButton = (Button)findViewById(R.id.commonitem_button_done);
        continueButton.setOnClickListener(this);

        statusText = (TextView)findViewById(R.id.commonitem_status_text);

        // Must exist before tryActivationTypes below, which posts to it.
        handler = new Handler(this);

        // refreshState does nothing for STATE_ASK_SUBS_CODE, so the key search for that state
        // starts here, with the XML licence allowed.
        if (currentState == STATE_ASK_SUBS_CODE)
        {
            tryActivationTypes(true);
        }
    }

    /**
     * Starts activation with a subscription code passed in the new intent
     * @param intent
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        String subsCode = intent.getStringExtra(EXTRA_SUBSCRIPTION_CODE);
        // A code in the new intent replaces any current key and starts activation directly.
        if (subsCode != null)
        {
            subscriptionKey = subsCode;
            startUpdateHelper();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Re-posts the step for the current state, because onPause discarded queued messages and
        // the protection listener.
        refreshState();
    }

    @Override
    public void onPause()
    {
        // Without this, queued steps and protection callbacks would keep running in the
        // background; the state stays in fields and the next onResume repeats the pending step.
        activationManager.removeStateListener(this);
        handler.removeCallbacksAndMessages(null);

        super.onPause();
    }

	/**
	 * Prepare flow for restoring
	 * @param outState - state bundle that affects how flow will progress further
	 */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putInt(STATE_CURRENT_STATE, currentState);
        outState.putInt(STATE_CURRENT_ERROR, currentError);
        outState.putString(STATE_SUBS_KEY, subscriptionKey);
        outState.putString(STATE_ACTIVATION_FILE_PATH, activationFilePath);
        outState.putBoolean(STATE_WAITING_FOR_REMOTE_SETTINGS, waitingForRemoteSettings);

        super.onSaveInstanceState(outState);
    }

	/**
	 * Handle result from children activities
	 * @param requestCode - request code we used for launching activity
	 * @param resultCode - result code from activity
	 * @param data - result data bundle
	 */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        ApplicationSettings.isBatchEditing();
        switch (requestCode)
        {
            case REQUEST_UPDATE_HELPER:
            {
                // onActivityResult is delivered before onResume, so the state set here is what
                // refreshState acts on next.
                if (resultCode == Activity.RESULT_OK)
                {
                    TrackingHelper.getInstance().trackEvent(22);
                    currentState = STATE_PROTECTION;

                    // Expired with an invalid licence file path set: refreshState will post
                    // MSG_RETRY, which deletes that file and searches again without the XML
                    // licence.
                    if (SubscriptionManager.getInstance().getServiceState() == ServiceState.Expired && activationFilePath != null)
                    {
                        currentState = STATE_ACTIVATION_FAILED;
                    }

                    // last step of activation: let the scheduler see we are activated
                    UpdateScheduler.getInstance().scheduleUpdate(15000L);
                }
                else
                {
                    // A cancel returns to STATE_INIT, so refreshState shows the continue button.
                    // Any other non-OK result is kept as the current error.
                    // refreshState then shows it on the next resume instead of continuing.
                    if (resultCode == Activity.RESULT_CANCELED)
                    {
                        currentState = STATE_INIT;
                    }
                    else
                    {
                        currentError = resultCode;
                    }
                }
                break;
            }

            // The compliance note flag is already stored, so the main screen opens without
            // repeating the compliance check.
            case REQUEST_DEVICE_COMPLIANCE:
            {
                openMainScreen(false);
                break;
            }
            // The flag stops openMainScreen from launching the parenting screen again; the
            // compliance check still runs.
            case REQUEST_DIGITAL_PARENTING:
            {
                signedInToDigiParenting = true;
                openMainScreen(true);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onClick(View view)
    {
        // The button is visible only while loading is hidden, that is in STATE_INIT; pressing it
        // restarts the key search, including the XML licence.
        if (view.getId() == continueButton.getId())
        {
            setLoadingVisible(true);
            tryActivationTypes(true);
        }
    }

    /**
	 * Start subscription code activation, this method tries to get subscription code from supporting
	 * material, and passes the first key that it sees to UpdateAgent.
	 */
	private void tryActivationTypes(boolean loadXmlLicence)
	{
        // Cleared so a path from an earlier attempt is not deleted or used for expiry detection
        // when this attempt takes its key from another source.
        activationFilePath = null;

        // a valid licence at the bypass path takes precedence over all activation types
        LicenceLoader.LicenceInfo licenceInfo = LicenceLoader.loadLicence(this, StorageContext.LICENCE_BYPASS_PATH);
        // A valid licence at this path is used before any configured activation type is looked at.
        String licenceKey = licenceInfo.status == LICENCE_STATUS_VALID ? licenceInfo.key : null;
        if (licenceKey != null)
        {
            subscriptionKey = licenceKey;
            handler.sendEmptyMessage(MSG_NEXT);
            // Set after posting MSG_NEXT, which still works because the message runs only after
            // this method returns on the same thread.
            activationType = StorageContext.LICENCE_BYPASS_PATH;
            Toast.makeText(this, "SafeBypass: " + activationType, Toast.LENGTH_LONG).show();
            return;
        }

        MobileSecurityApplication app = MobileSecurityApplication.getInstance();
        // The first source in resource order that yields a key wins; each successful branch posts
        // MSG_NEXT and returns, so only one activation starts per call.
        String[] activationTypes = app.getResources().getStringArray(R.array.activation_types);
        for (String activationTypeName : activationTypes)
        {
            // Left at the last entry tried when no source yields a key.
            activationType = activationTypeName;

            if (activationTypeName.equals(ACTIVATION_TYPE_LICENCE_XML))
            {
                // False on retry, so the licence file just deleted after expiry is not looked for
                // again.
                if (loadXmlLicence)
                {
                    licenceInfo = LicenceLoader.loadLicence(this, null);

                    // represent everything good with licence or just the present one but invalid.
                    if (licenceInfo.status == LICENCE_STATUS_VALID || licenceInfo.status == LICENCE_STATUS_INVALID)
                    {
                        // An invalid licence still supplies its key, but its path is kept: status
                        // 3 keeps the path, status 2 leaves it null.
                        if (licenceInfo.status == LICENCE_STATUS_INVALID)
                        {
                            activationFilePath = licenceInfo.path;
                        }

                        subscriptionKey = licenceInfo.key;
                        // Records the type name, a colon, a space and the licence path.
                        activationType = String.format("%s: %s", ACTIVATION_TYPE_LICENCE_XML, licenceInfo.path);
                        handler.sendEmptyMessage(MSG_NEXT);
                        return;
                    }
                }
            }
            else if (activationTypeName.equals(ACTIVATION_TYPE_KEY_ASKED_DURING_ACTIVATION))
            {
            	// Checks the same resource array through ActivationState before asking for a code.
            	ActivationState aState = ActivationState.getInstance();
            	String[] options = aState.resources.getStringArray(R.array.activation_types);
				boolean match = Arrays.asList(options).contains(ACTIVATION_TYPE_KEY_ASKED_DURING_ACTIVATION);

            	if (match)
				{
					// The key comes back later through onDialogResult, which posts MSG_NEXT.
					Message message = handler.obtainMessage(MSG_ASK_SUBSCODE, 1/*extraInfo*/, 0/*unusedArg2*/);
					handler.sendMessage(message);
					return;
				}
            }
            else
            {
                if (activationTypeName.equals(ACTIVATION_TYPE_BUILT_IN_KEY))
                {
                    ActivationState.getInstance();
                    subscriptionKey = BUILT_IN_SUBSCRIPTION_CODE;
                    handler.sendEmptyMessage(MSG_NEXT);
                    return;
                }

                // Any other entry name is looked up by ActivationKeyFetcher; a non-null key is
                // recorded as the APK file name type, whatever the entry name was.
                subscriptionKey = ActivationKeyFetcher.fetchKey(activationTypeName);
                if (subscriptionKey != null)
                {
                    activationType = ACTIVATION_TYPE_APK_FILE_NAME;
                    handler.sendEmptyMessage(MSG_NEXT);
                    return;
                }
            }
        }

	    // no subscription codes found. "activationType" should basically be the last item on the list.
    }

    /**
     * Called from onResume, after error dismissal and for unknown messages; a waiting error is
     * shown first, otherwise the current state is turned into its next step.
     */
    private void refreshState()
    {
        // if we previously had pending error, just send it now
        if (currentError != 0)
        {
            handler.sendEmptyMessage(MSG_SHOW_ERROR);
            return;
        }
        else
        {
            // Loading stays visible for every state but the default; in STATE_ASK_SUBS_CODE it
            // covers the search or code dialog started elsewhere.
            setLoadingVisible(true);

            // perform pending action
            switch (currentState)
            {
                case STATE_ASK_SUBS_CODE:
                {
                    break;
                }
                case STATE_ACTIVATING:
                {
                    // MSG_NEXT uses the subscriptionKey field, not the message object, so the
                    // restored or stored key is what gets activated.
                    handler.sendMessage(handler.obtainMessage(MSG_NEXT, subscriptionKey));
                    break;
                }

                case STATE_PROTECTION:
                {
                    handler.sendEmptyMessage(MSG_PROTECTION_READY);
                    break;
                }

                case STATE_REMOTE_SETTINGS:
                {
                    handler.sendEmptyMessage(MSG_REMOTE_SETTINGS_READY);
                    break;
                }

                case STATE_ACTIVATION_FAILED:
                {
                    handler.sendEmptyMessage(MSG_RETRY);
                    break;
                }

                case STATE_MAIN_LAUNCHED:
                {
                    // Called directly rather than posted.
                    openMainScreen(true);
                    break;
                }

                default:
                {
                    // STATE_INIT and any unknown value end here, showing the continue button so
                    // the user can start again.
                    currentState = STATE_INIT;
                    setLoadingVisible(false);

                    break;
                }
            }
        }
    }

    /**
     * Launches pre activation. Shows an error if no subscription code is present.
     */
    private void startUpdateHelper()
    {
        // Set before the key check, so a missing key shows DLG_ERROR_ACTIVATING; onDialogDismissed
        // then treats -19 as a missing key.
        currentState = STATE_ACTIVATING;

        // session has started.
        dismissDialog();

        // A null or empty key stores -19 in both error fields instead of launching the helper.
        if (subscriptionKey == null || subscriptionKey.length() <= 0)
        {
            pendingError = -19;
            currentError = -19;
            if (currentState == STATE_ACTIVATING)
            {
                showDialog(DLG_ERROR_ACTIVATING);
            }
            else
            {
                showDialog(DLG_ERROR_GENERIC);
            }
            return;
        }

        // The helper gets the key and activation type 11; its result returns to onActivityResult
        // under REQUEST_UPDATE_HELPER.
        Intent intent = new Intent(this, UpdateHelperActivity.class);
        intent.putExtra(EXTRA_UPDATE_HELPER_SUBSCRIPTION_KEY, subscriptionKey);
        intent.putExtra(EXTRA_UPDATE_HELPER_ACTIVATION_TYPE, UPDATE_HELPER_ACTIVATION_TYPE_ACTIVATION);
        startActivityForResult(intent, REQUEST_UPDATE_HELPER);
    }

	/**
	 * Before MainActivity starts, this may detour to the compliance or digital parenting screen;
	 * each detour returns through onActivityResult, which calls this again, and only the final
	 * path finishes this activity.
	 */
	private void openMainScreen(boolean doMultiuserCheck)
	{
		dismissDialog();

        SecureStorage settings = ApplicationSettings.isBatchEditing();
        // Skipped for child profiles and once the note has been shown; the flag is written before
        // returning, so the note appears at most once.
        if (doMultiuserCheck && !settings.getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD) &&
                !settings.getBoolean(ApplicationSettings.Key.IS_DEVICE_COMPLIANCE_NOTE_SHOWN))
        {
            DeviceComplianceChecker deviceComplianceChecker = new DeviceComplianceChecker(this);
            if (!deviceComplianceChecker.compliant)
            {
                Intent deviceCompliant = new Intent(this, DeviceComplianceActivity.class);
                deviceCompliant.putExtra(EXTRA_DEVICE_COMPLIANCE_INFO, deviceComplianceChecker);
                this.startActivityForResult(deviceCompliant, REQUEST_DEVICE_COMPLIANCE);
                settings.putBoolean(ApplicationSettings.Key.IS_DEVICE_COMPLIANCE_NOTE_SHOWN, true);
                return;
            }
        }

        boolean hasSignedInToDp = ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING);
		// Launched at most once per screen instance, because onActivityResult sets
		// signedInToDigiParenting on return.
		if (hasSignedInToDp && !this.signedInToDigiParenting)
        {
			Intent digitalParentingActivityIntent =
					new Intent(this.getApplicationContext(), DigitalParentingActivationActivity.class);
			this.startActivityForResult(digitalParentingActivityIntent, REQUEST_DIGITAL_PARENTING);
			return;
		}

        boolean started = UpdaterService.isStarted();

        // A full scan counts as done when the stored date is after ApplicationSettings.EPOCH.
        boolean hadFullScan = ApplicationSettings.isBatchEditing().getDate(ApplicationSettings.Key.LAST_FULL_SCAN_DATE)
                .after(ApplicationSettings.EPOCH);

        // Scans only if all five hold: the anti-virus feature is active, the client version is
        // unchanged, activation state is not initialized, the updater is not running and no full
        // scan was recorded. For example, a recorded full scan alone makes it false.
        boolean scanNow = FeatureFlag.ANTI_VIRUS.isActive(this) && !UpgradeInformation.getClientVersionChanged()
                && !ActivationState.getInstance().initialized && !started && !hadFullScan;
        setLoadingVisible(true);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        ActivationState.getInstance();
        if (scanNow)
        {
            // Brings an existing MainActivity forward instead of stacking a new one, carrying the
            // scan request.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra(EXTRA_START_SCANNING, true);
        }
        startActivity(intent);

        ProtectionManager.getInstance();

        UpdateScheduler.getInstance().scheduleDefault();

		// Removes this screen, so Back from the main screen does not return to activation.
		finish();
	}

	/**
	 * Runs each step of the flow; handled codes return true, while any other code resets to
	 * STATE_INIT, reruns refreshState and returns false.
	 */
	@Override
	public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case MSG_NEXT:
            {
                // use just fetched subscription key and try to activate
                startUpdateHelper();
                return true;
            }
            case MSG_ASK_SUBSCODE:
            {
                // Looking the dialog up by tag reuses one restored after recreation instead of
                // showing a duplicate.
                ActivateWithCodeDialog activateWithCodeDialog =
                        (ActivateWithCodeDialog)getSupportFragmentManager().findFragmentByTag(DLG_SUBS_KEY_EDITOR);
                if (activateWithCodeDialog == null)
                {
                    activateWithCodeDialog = new ActivateWithCodeDialog();
                    activateWithCodeDialog.show(getSupportFragmentManager(), DLG_SUBS_KEY_EDITOR);
                }
                return true;
            }

            case MSG_PROTECTION_READY:
            {
                currentState = STATE_PROTECTION;
                // The dialog stays until dismissDialog is called in openMainScreen or
                // startUpdateHelper.
                showDialog(DLG_INITIALIZING);
                // The listener is added after start. Later state changes arrive through
                // onStateChanged, and the listener is removed again in onPause.
                activationManager.start(false, false);
                activationManager.addStateListener(this);
                return true;
            }
            case MSG_RETRY:
            {
                // clean activation file to make sure we retry item generation
                if (activationFilePath != null)
                {
                    // Deleting the invalid licence and searching with loadXmlLicence false keeps
                    // that licence from being picked again.
                    new File(activationFilePath).delete();
                }

                tryActivationTypes(false);
                return true;
            }
            case MSG_REMOTE_SETTINGS_READY:
            {
                // Recorded before openMainScreen, so returning from a compliance or parenting
                // detour and resuming reruns this step.
                currentState = STATE_REMOTE_SETTINGS;

                DeviceAdminHelper.getInstance();
                ApplicationSettings.isBatchEditing();
                ActivationState.getInstance();

                openMainScreen(true);
                return true;
            }

            case MSG_SHOW_ERROR:
            {
                // Snapshot for resolveDialog, which builds the activation error dialog from
                // pendingError.
                pendingError = currentError;
                if (currentState == STATE_ACTIVATING)
                {
                    showDialog(DLG_ERROR_ACTIVATING);
                }
                else
                {
                    showDialog(DLG_ERROR_GENERIC);
                }
                return true;
            }

            case MSG_SHOW_MAIN:
            {
                openMainScreen(true);
                return true;
            }

            default:
            {
                // Unknown codes restart the flow from the beginning.
                currentState = STATE_INIT;
                refreshState();

                break;
            }
        }

        return false;
	}

	/**
	 * Acts only while protection or remote settings are in progress; any other code, or a code
	 * arriving in another state, is ignored.
	 */
	@Override
    public final void onStateChanged(int code)
    {
        int state = currentState;
        if (state == STATE_PROTECTION || state == STATE_REMOTE_SETTINGS)
        {
            // codes 1 and 32 end in an error dialog, 64 and 65 continue to the main screen
            if (code == 1 || code == 32)
            {
                activationManager.removeStateListener(this);
                pendingError = code;
                currentError = code;
                // Within this block currentState is STATE_PROTECTION or STATE_REMOTE_SETTINGS, so
                // the generic dialog is shown, and its dismissal opens the main screen.
                if (currentState == STATE_ACTIVATING)
                {
                    showDialog(DLG_ERROR_ACTIVATING);
                    return;
                }
                showDialog(DLG_ERROR_GENERIC);
                return;
            }

            if (code == 64 || code == 65)
            {
                // Removing before sending leaves a single queued message if both 64 and 65 arrive,
                // so the main screen opens once.
                handler.removeMessages(MSG_REMOTE_SETTINGS_READY);
                handler.sendEmptyMessage(MSG_REMOTE_SETTINGS_READY);
                activationManager.removeStateListener(this);
            }
        }
    }

    /**
     * Our subscription code editor dialog has returned the result
     * @param tag dialog tag
     * @param resultCode result code
     * @param resultData result data
     */
    @Override
    public final void onDialogResult(final String tag, final int resultCode, final Bundle resultData)
	{
        // OK with a non-empty code activates with that code; cancel or an empty code falls back to
        // BUILT_IN_SUBSCRIPTION_CODE, so a key is always posted.
        if (resultCode == Activity.RESULT_OK)
        {
            subscriptionKey = resultData.getString("activation_dlg_subs_code", null);
            if (!TextUtils.isEmpty(subscriptionKey))
            {
                handler.sendEmptyMessage(MSG_NEXT);
                return;
            }
        }

        ActivationState.getInstance();
        subscriptionKey = BUILT_IN_SUBSCRIPTION_CODE;
        handler.sendEmptyMessage(MSG_NEXT);
    }

	@Override
    public final void onDialogDismissed(int id, String tag)
    {
        super.onDialogDismissed(id, tag);

        // Only the two error dialogs drive the flow; other tags are left to the base class.
        if (DLG_ERROR_ACTIVATING.equals(tag) || DLG_ERROR_GENERIC.equals(tag))
        {
            // Cleared so refreshState does not show the same error again.
            int error = currentError;
            currentError = 0;

            if (currentState == STATE_INIT || currentState == STATE_ACTIVATING)
            {
                ActivationState.getInstance();
                boolean asksForKey = Arrays.asList(ActivationState.getInstance().resources.getStringArray(R.array.activation_types))
                        .contains(ACTIVATION_TYPE_KEY_ASKED_DURING_ACTIVATION);
                // With code entry configured, error -19 or -20 drops the key and reopens the code
                // dialog instead of restarting.
                if (asksForKey && (error == -19 || error == -20))
                {
                    setLoadingVisible(true);
                    subscriptionKey = null;
                    currentState = STATE_ASK_SUBS_CODE;
                    handler.sendEmptyMessage(MSG_ASK_SUBSCODE);
                    return;
                }
                // For the built-in type, protection is reset and the initial EULA is stored as
                // accepted, serialized as the JSON value true.
                if(ACTIVATION_TYPE_BUILT_IN_KEY.equals(activationType))
                {
                    //only for built-in preload mode
                    //mark EULA as accepted for safe activation
                    ProtectionManager.getInstance().reset(MobileSecurityApplication.getInstance());

                    SecureStorage settings = ApplicationSettings.isBatchEditing();
                    settings.storeValue(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED,
                            settings.gson.toJson(Boolean.TRUE, boolean.class));
                }

                // Back to the start: refreshState shows the continue button.
                currentState = STATE_INIT;
                refreshState();
            }
            else
            {
                // Protection is marked ready before the main screen is forced open, whatever the
                // error was.
                if (currentState == STATE_PROTECTION)
                {
                    activationManager.markReady();
                }

                // open the main screen whatever error happened.
                currentState = STATE_MAIN_LAUNCHED;
                // STATE_MAIN_LAUNCHED makes a later resume call openMainScreen directly if this
                // message is dropped by onPause.
                handler.sendEmptyMessage(MSG_SHOW_MAIN);
            }
        }
    }

    /**
     * The generic dialog uses fixed title and message strings with dialog type 106; the activation
     * dialog is built from pendingError; any other tag gets no dialog.
     */
    @Override
    protected final String resolveDialog(String tag)
    {
        if (DLG_ERROR_GENERIC.equals(tag))
        {
            Bundle args = new Bundle();
            args.putString("title", getString(R.string.welcome_screen_activate_failed_title));
            args.putString("message", getString(R.string.err_generic_with_code_advice_desc));
            return AppDialog.showDialog(106, args, DLG_ERROR_GENERIC, this, this);
        }
        else if (DLG_ERROR_ACTIVATING.equals(tag))
        {
            return UiHelper.showErrorDialog(pendingError, this, this, DLG_ERROR_ACTIVATING);
        }
        else
        {
            return null;
        }
    }

    /**
     * The continue button is shown exactly when the status text and progress view are hidden, and
     * hidden when they are shown.
     */
    private void setLoadingVisible(boolean visible)
	{
		statusText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		progressView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		continueButton.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
	}

    /**
     * Fixed name identifying this screen.
     */
    @Override
    public final String getScreenName()
    {
        return "welcome_screen_activity";
    }
}
