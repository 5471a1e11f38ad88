/*
 * Shows the first-run licence agreement screen, saves the user's acceptance and statistics choice
 * to settings storage, then sends the user on to the next screen. onCreate starts a background
 * lookup of the latest agreement version. If the agreement was already accepted, onCreate
 * navigates straight away without building the layout. Otherwise it binds checkbox-style rows
 * whose selected state acts as the checkbox value and survives recreation through
 * onSaveInstanceState. Pressing accept writes the flags in one batch edit and calls
 * proceedToNextScreen. That method may first launch the runtime-permission screen and continue
 * after onActivityResult, or wait for the attribution fetcher to report through onAttributionId.
 * The flags mPermissionRequestPending, mPermissionsChecked and mProcessingResponse track which of
 * these steps are still outstanding.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.engine.RuntimePermissionCategory;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.safelogin.SafeLoginActivity;

import java.util.Arrays;
import java.util.concurrent.Executors;

import app.scan.ActivationState;
import app.scan.AttributionFetcher;
import app.scan.EulaVersionManager;
import app.scan.LicenceLoader;
import app.scan.NotificationHelper;
import app.scan.ReferrerUtils;
import app.scan.SecureStorage;
import app.scan.SubscriptionManager;

public class EulaActivity extends TrackableActivity
        implements View.OnClickListener, AttributionFetcher.AttributionListener, UiHelper.ITextViewLinkCallback {
    private Button mAcceptButton;
    private boolean mCustomTermsEnabled;
    private boolean mCustomTermsFlow;
    private LinearLayout mCustomTermsLayout;
    private View mDrivingBehaviourLayout;
    private View mUnlockPinLayout;
    private TextView mPrivacyTextView;
    /**
     * Set once the permission check has passed or the permission screen returned success, so
     * proceedToNextScreen does not launch that screen again.
     */
    private boolean mPermissionsChecked;
    /**
     * Only set by a successful permission-screen result; feeds the skip-waiting extra passed to
     * the loginless SMS screen.
     */
    private boolean mRuntimePermissionGranted;
    private LinearLayout mStatisticsLayout;
    private TextView mStatisticsLabel;
    private TextView mEulaTextView;
    /**
     * Written on the main thread by RefreshLatestEulaVersionTask and null until that finishes;
     * before then, acceptance stores no version and link clicks are not tracked.
     */
    private String mLatestEulaVersion;
    /**
     * Created in onCreate before any navigation, because proceedToNextScreen reads its running
     * flag to decide whether to defer.
     */
    private AttributionFetcher mFetchTask;
    /**
     * True when proceedToNextScreen deferred navigation because the fetcher was running;
     * onAttributionId consumes it and navigates.
     */
    private boolean mProcessingResponse;
    /**
     * True while the permission screen's result is outstanding, so onResume does not navigate a
     * second time in the meantime.
     */
    private boolean mPermissionRequestPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Started before the acceptance check, so the version lookup runs on every creation, even
        // when the screen is skipped.
        RefreshLatestEulaVersionTask eulaVersionTask = new RefreshLatestEulaVersionTask();
        eulaVersionTask.execute();

        mFetchTask = new AttributionFetcher(this);
        ActivationState.getInstance();
        mCustomTermsFlow = false;
        ActivationState.getInstance();
        final boolean initallyAccepted = ApplicationSettings.isBatchEditing()
                .getBoolean(ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED);
        // Already accepted: navigate with checkWebLoginWaitLastSms false and return before the
        // layout is inflated, so none of the view fields are bound on this path.
        if (initallyAccepted) {
            proceedToNextScreen(false);
            return;
        }

        setContentView(R.layout.activity_eula);

        UiHelper.lockOrientationForTablet(this);

        // bind layout elements with text
        final View headerView = findViewById(R.id.widget);
        final View poweredByView = findViewById(R.id.powered_by);

        UiHelper.formatItemView(this, headerView, poweredByView, true);

        mEulaTextView = (TextView) findViewById(R.id.eula_tip_eula);
        // Passing this as the link callback routes link taps to onLinkClick, where they are
        // tracked before the URL opens.
        UiHelper.setLinkifiedText(mEulaTextView, getString(R.string.eula_tip_eula, getString(R.string.eula_url)),
                this);
        // A LinkMovementMethod is needed for the URL spans in the text to react to taps.
        mEulaTextView.setMovementMethod(LinkMovementMethod.getInstance());

        mCustomTermsEnabled = false;
        if (mCustomTermsEnabled) {
            if (!mCustomTermsFlow) {
                ActivationState.getInstance();
            }
            TextView checkBoxLabel;

            mCustomTermsLayout = (LinearLayout) findViewById(R.id.custom_checkbox_layout);
            mCustomTermsLayout.setOnClickListener(this);
            mCustomTermsLayout.setVisibility(View.VISIBLE);
            mCustomTermsLayout.setSelected(ApplicationSettings.isBatchEditing()
                    .getBoolean(ApplicationSettings.Key.CUSTOM_TERM_ACCEPTANCE));
            checkBoxLabel = (TextView) mCustomTermsLayout.findViewById(R.id.text);
            checkBoxLabel.setMovementMethod(LinkMovementMethod.getInstance());
            String customEulaText = getString(R.string.custom_eula_tip, "");
            UiHelper.setLinkifiedText(checkBoxLabel, customEulaText, this);
        }

        mStatisticsLayout = (LinearLayout) findViewById(R.id.statistics_checkbox_layout);
        mStatisticsLayout.setOnClickListener(this);
        mStatisticsLabel = (TextView) mStatisticsLayout.findViewById(R.id.text);
        mStatisticsLabel.setText(getString(R.string.eula_tracking_label));
        // The label also gets the listener; onClick maps taps on R.id.text to the parent row.
        mStatisticsLabel.setOnClickListener(this);

        // On recreation the statistics selection is restored from the saved state. When tracking
        // is unavailable the row is hidden and stays unselected, so accepting stores false for
        // tracking.
        if (savedInstanceState != null) {
            if (TrackingHelper.isTrackingAvailable())
                mStatisticsLayout.setSelected(savedInstanceState.getBoolean("eula_state_statistics"));
            else {
                mStatisticsLayout.setVisibility(View.GONE);
            }
            if (mCustomTermsLayout != null)
                mCustomTermsLayout.setSelected(savedInstanceState.getBoolean("eula_state_terms_custom"));

        } else {
            // A fresh screen starts with statistics unselected, so tracking is opt-in.
            if (TrackingHelper.isTrackingAvailable())
                mStatisticsLayout.setSelected(false);
            else {
                mStatisticsLayout.setVisibility(View.GONE);
            }
        }

        mAcceptButton = (Button) findViewById(R.id.eula_accept_button);
        mAcceptButton.setOnClickListener(this);

        mPrivacyTextView = (TextView) findViewById(R.id.eula_privacy_policy);
        mPrivacyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        UiHelper.setLinkifiedText(mPrivacyTextView, getString(R.string.privacy_policy_tip,
                getString(R.string.privacy_url)), this);

        // With no custom-terms row bound, the accept button is enabled from the start.
        updateAcceptButtonState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Null checks are needed because on the already-accepted path onCreate returns before
        // these rows are bound.
        if (mCustomTermsLayout != null)
            outState.putBoolean("eula_state_terms_custom", mCustomTermsLayout.isSelected());
        if (mStatisticsLayout != null)
            outState.putBoolean("eula_state_statistics", mStatisticsLayout.isSelected());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        /*
         * Fail safe; no screen should be shown to the user until the
         * license agreement and privacy policy have been accepted.
         */
        final boolean initallyAccepted = ApplicationSettings.isBatchEditing().getBoolean(
                ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED);
        // The agreement may have been accepted while the screen was in the background.
        // onActivityResult runs before onResume and clears the pending flag, so the resume that
        // follows a permission result is the one that navigates.
        if (initallyAccepted) {
            if (!mPermissionRequestPending) {
                proceedToNextScreen(false);
            }
            return;
        }

        // Return early unless all of these hold: activation types include safe-login-only, the
        // referrer has no utm_term, the service state is still Undefined, and the intent extra is
        // absent.
        if (!Arrays.asList(ActivationState.getInstance().resources.getStringArray(R.array.activation_types))
                .contains("ACTIVATION_TYPE_SAFE_LOGIN_ONLY")
                || !ReferrerUtils.isUtmParamAbsent("utm_term")
                || SubscriptionManager.getInstance().updateInformation.getServiceState() != ServiceState.Undefined
                || getIntent().getBooleanExtra("lfh78fb", false)) {
            return;
        }
        final AttributionFetcher fetcher = mFetchTask;
        final String promoId = ReferrerUtils.getPromoId(this);
        if (!TextUtils.isEmpty("") && !TextUtils.isEmpty("https://stable.attr.vendor.example/attr/v1/attributes")
                && !fetcher.running) {
            fetcher.running = true;
            fetcher.retriesLeft = 3;
            fetcher.promotionId = promoId;
            if (fetcher.executor == null) {
                fetcher.executor = Executors.newSingleThreadExecutor();
            }
            fetcher.executor.submit(fetcher);
        }
    }

    @Override
    public void onDestroy() {
        if (mFetchTask != null) {
            mFetchTask.stop(false);
        }
        super.onDestroy();
    }

    /**
     * Enabled when there is no custom-terms row, when that row is selected, or when the custom
     * terms flow is active.
     */
    private void updateAcceptButtonState() {
        mAcceptButton.setEnabled(
                mCustomTermsLayout == null || mCustomTermsLayout.isSelected() || mCustomTermsFlow);
    }

    /**
     * doInBackground runs off the main thread; onPostExecute runs on it. Event 56 is only sent
     * when a non-empty version came back.
     */
    private class RefreshLatestEulaVersionTask extends AsyncTask<Void, Void, String> {
        private EulaActivity activity = EulaActivity.this;

        @Override
        protected String doInBackground(Void... params) {
            return EulaVersionManager.fetchLatestEulaVersion(activity);
        }

        @Override
        protected void onPostExecute(String version) {
            activity.mLatestEulaVersion = version;
            if (!TextUtils.isEmpty(activity.mLatestEulaVersion))
                TrackingHelper.getInstance().trackEvent(56, mLatestEulaVersion);
        }
    }

    @Override
    public void onClick(View v) {
        // A tap on a row label resolves to its parent row: the statistics row keeps its own id,
        // and a label inside any other parent counts as the custom-terms row.
        int id = v.getId();
        if (id == R.id.text) {
            id = ((View) v.getParent()).getId();
            if (id != R.id.statistics_checkbox_layout) {
                id = R.id.custom_checkbox_layout;
            }
        }

        final SecureStorage storage = ApplicationSettings.isBatchEditing();
        if (R.id.custom_checkbox_layout == id) {
            mCustomTermsLayout.setSelected(!mCustomTermsLayout.isSelected());
            // The custom-terms choice is saved as a JSON boolean as soon as it is toggled, whereas
            // the statistics toggle below is only saved on accept.
            storage.storeValue(ApplicationSettings.Key.CUSTOM_TERM_ACCEPTANCE,
                    storage.gson.toJson(Boolean.valueOf(mCustomTermsLayout.isSelected()), boolean.class));
            updateAcceptButtonState();
        } else if (R.id.provide_driving_behavior_layout == id) {
            mDrivingBehaviourLayout.setSelected(!mDrivingBehaviourLayout.isSelected());
            updateAcceptButtonState();
        } else if (R.id.pin_required_layout == id) {
            mUnlockPinLayout.setSelected(!mUnlockPinLayout.isSelected());
            updateAcceptButtonState();
        } else if (R.id.statistics_checkbox_layout == id) {
            mStatisticsLayout.setSelected(!mStatisticsLayout.isSelected());
        } else if (id == R.id.eula_accept_button) {
            // The statistics row's selection is what gets stored as TRACKING_ALLOWED.
            boolean drivingBehaviour = mStatisticsLayout.isSelected();
            // The tracking flag, the acceptance flag and the optional version are written between
            // beginBatchEdit and notifyPendingChanges, so they are published together.
            storage.beginBatchEdit();

            ApplicationSettings.Key eKey = ApplicationSettings.Key.TRACKING_ALLOWED;
            storage.storeValue(eKey, storage.gson.toJson(Boolean.valueOf(drivingBehaviour), boolean.class));
            eKey = ApplicationSettings.Key.IS_INITIAL_EULA_ACCEPTED;
            storage.storeValue(eKey, storage.gson.toJson(Boolean.TRUE, boolean.class));

            if (!TextUtils.isEmpty(mLatestEulaVersion)) {
                ApplicationSettings.isBatchEditing().storeValue(ApplicationSettings.Key.ACCEPTED_EULA_VERSION, mLatestEulaVersion);
            }
            storage.notifyPendingChanges();

            (new NotificationHelper(this)).notificationManager.cancel(-51);
            // Navigation runs before the accept event is tracked; that event may carry a null
            // version if the lookup has not finished.
            proceedToNextScreen(true);
            TrackingHelper.getInstance().trackEvent(57, mLatestEulaVersion);
        }
    }

    @Override
    public final void onAttributionId(String id) {
        // The id is reported only when one arrived. Navigation then continues only if
        // proceedToNextScreen had deferred, and clearing the flag first keeps a repeated callback
        // from navigating twice.
        if (id != null) {
            ReferrerUtils.reportPromoReferrer(this, id);
        }

        if (mProcessingResponse) {
            mProcessingResponse = false;
            proceedToNextScreen(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the request code used when launching the permission screen is handled here.
        if (requestCode != 48711) {
            return;
        }
        mPermissionRequestPending = false;

        // Cancel closes this screen. -1 (RESULT_OK) and 2 mark permissions as checked and granted.
        // Any other code leaves mPermissionsChecked false, so the next proceedToNextScreen asks
        // again.
        switch (resultCode) {
            case Activity.RESULT_CANCELED:
                finish();
                break;

            case -1:
            case 2:
                mPermissionsChecked = true;
                mRuntimePermissionGranted = true;
                break;
            default:
                break;
        }
    }

    private void proceedToNextScreen(boolean checkWebLoginWaitLastSms) {
        // When the extra is set, bring back the main activity with CLEAR_TOP and skip the
        // permission, attribution and activation logic.
        final boolean returnToMain = getIntent().getBooleanExtra("lfh78fb", false);
        if (returnToMain) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        // When permissions are missing, the permission screen is launched and this call stops.
        // Navigation then resumes from onResume once the result arrives.
        if (!mPermissionsChecked) {
            RuntimePermissionCategory permissionCategory = RuntimePermissionCategory.STARTUP;
            if (mCustomTermsFlow && ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.CUSTOM_TERM_ACCEPTANCE)) {
                permissionCategory = RuntimePermissionCategory.STARTUP;
            }

            if (permissionCategory.hasMissingPermissions((Context) this)) {
                final Intent intent = new Intent(this, RuntimePermissionsActivity.class);
                intent.putExtra("permission_query_category", permissionCategory.ordinal());
                startActivityForResult(intent, 48711);
                mPermissionRequestPending = true;
                return;
            } else {
                mPermissionsChecked = true;
            }
        }

        // While attribution is still being fetched, only a flag is set; onAttributionId calls back
        // in with true.
        if (mFetchTask.running) {
            mProcessingResponse = true;
            return;
        }

        final String code = LicenceLoader.readKey(this);
        final ActivationState activationState = ActivationState.getInstance();
        boolean processActivation = false;
        // Safe-login activation is needed only when all four hold: no licence key, safe-login-only
        // among the activation types, activation not enabled, and no stored safe activation code.
        if (code == null
                && Arrays.asList(activationState.resources.getStringArray(R.array.activation_types))
                        .contains("ACTIVATION_TYPE_SAFE_LOGIN_ONLY")
                && !ActivationState.isEnabled()
                && TextUtils.isEmpty(ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE))
        ) {
            processActivation = true;
        }

        Intent intent = new Intent();

        final boolean shouldAuthorize = processActivation;
        // Otherwise the welcome screen starts as a new task with the old task cleared.
        if (!shouldAuthorize) {
            intent.setClass(getApplicationContext(), WelcomeScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }  else {
            if (mCustomTermsFlow && ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.CUSTOM_TERM_ACCEPTANCE)) {
                intent.setClass(getApplicationContext(), LoginlessSmsWaitingActivity.class);
                // Skip-waiting is true only for calls with false and no recorded permission grant.
                // For example, the early call from onCreate passes true, while the accept button's
                // call passes false.
                intent.putExtra("extra_loginless_sms_skip_waiting",
                        !checkWebLoginWaitLastSms && !mRuntimePermissionGranted);
            } else {
                intent.setClass(getApplicationContext(), SafeLoginActivity.class);
                intent.putExtra("safe.create.account", false);
                intent.putExtra("safe.start.main.on.back", false);
            }
            startActivity(intent);
        }

        // Every branch that starts a screen also closes this one, so back does not return to the
        // agreement.
        finish();
    }

    @Override
    public final void onLinkClick(View view, URLSpan urlSpan) {
        // Tracking needs a known version and a non-empty URL. Privacy-policy links send event 60
        // and every other link sends 59, but the URL is opened either way.
        if (!TextUtils.isEmpty(mLatestEulaVersion)
                && urlSpan != null && !TextUtils.isEmpty(urlSpan.getURL())) {

            if (urlSpan.getURL().equals(getResources().getString(R.string.privacy_url))) {
                TrackingHelper.getInstance().trackEvent(60, mLatestEulaVersion);
            } else {
                TrackingHelper.getInstance().trackEvent(59, mLatestEulaVersion);
            }
        }
        UiHelper.openUrl(this, urlSpan.getURL());
    }

    @Override
    public final String getScreenName() {
        return "eula_activity";
    }
}
