/*
 * Shows the idle anti-virus screen and keeps it in step with stored settings. onResume registers
 * the fragment as a settings listener and draws the state once. onChanged then turns changes to
 * four keys into message 50, which handleMessage answers with refreshAntiVirusState; that method
 * picks the disabled or active layout, the connectivity colours, the infection summary and the
 * last-scan line. onPause removes the listener, so these redraws only happen while the fragment is
 * resumed. Button clicks post messages to the shared handler, open the settings or infection list
 * screens, or ask the protection manager to turn the feature on.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ApplicationSettings.Key;

import java.text.DateFormat;
import java.util.Date;

import app.scan.ChangeListener;
import app.scan.DeviceIdentifier;
import app.scan.FeatureFlag;
import app.scan.InfectionMonitor;
import app.scan.ProtectionManager;
import app.scan.ReadOnlyKeyStore;
import app.scan.TimeSpan;

/**
 * Fragment showing the idle anti-virus screen.
 */
public class AntiVirusFragmentIdle extends AntiVirusBaseFragmentInfections
        implements View.OnClickListener, ChangeListener, Handler.Callback {

    /**
     * Shown only while the stored infection flag is set and the tracker counts at least one
     * unresolved item; its text carries that count.
     */
    private Button mQuarantineButton;
    private TextView mScanStatusText;
    private Button mSettingsButton;
    private Button mScanButton;
    private TextView mDetailsText;
    private TextView mStatusText;
    /**
     * Visible only while the anti-virus feature is inactive; clicking it asks the protection
     * manager to turn the feature on.
     */
    private FsmsButton mAvToggleButton;
    private TextView mAvTextLabel;
    private ImageView mIndicatorIcon;
    /**
     * Set in onAttach and used by the help span's click handler; it stays null until the fragment
     * is attached.
     */
    private Activity mActivity;

    @Override
    protected final String getName() {
        return "AntiVirusFragmentIdle";
    }

    @Override
    public final void onChanged(Object key) {
        // Keys are expected to be settings keys; any other object fails this cast. The four listed
        // keys trigger a refresh through message 50 rather than redrawing here, so the redraw
        // passes through handleMessage and its check that this fragment is the current scan
        // fragment.
        Key settingsKey = (Key) key;
        switch (settingsKey) {
            case VIRUS_SCAN_UPON_STORAGE_MOUNTED:
            case LAST_ANTIVIRUS_DATABASE_UPDATE_DATE:
            case LAST_FULL_SCAN_DATE:
            case INFECTION_STATUS:
                handler.sendEmptyMessage(50);
                return;
            default:
                // Nothing to do here
                return;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, because the fragment manager
        // attaches the returned view itself.
        final View view = inflater.inflate(R.layout.fsms_anti_virus_fragment_idle, container, false);
        UiHelper.readViewTag(view);

        mScanButton = (Button) view.findViewById(R.id.AvScanButton);
        mQuarantineButton = (Button) view.findViewById(R.id.AvQuarantineButton);
        mSettingsButton = (Button) view.findViewById(R.id.AvScanOptionsButton);
        mAvToggleButton = (FsmsButton) view.findViewById(R.id.AvToggleButton);
        mDetailsText = (TextView) view.findViewById(R.id.AvDetailsTextView);
        mStatusText = (TextView) view.findViewById(R.id.AvStatusTextView);
        mScanStatusText = (TextView) view.findViewById(R.id.AvLastScanStatusTextView);
        mAvTextLabel = (TextView) view.findViewById(R.id.AvIdleTextLabel);
        mAvTextLabel.setText(R.string.av_idle_text_label);
        mIndicatorIcon = (ImageView) view.findViewById(R.id.AvTextIcon);

        // All four buttons route to onClick, which tells them apart by view id.
        mScanButton.setOnClickListener(this);
        mSettingsButton.setOnClickListener(this);
        mAvToggleButton.setOnClickListener(this);
        mQuarantineButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is added here and removed in onPause. The explicit refresh covers changes
        // made while the fragment was paused, since no notifications reach it then.
        ApplicationSettings.isBatchEditing().addListener(this);
        refreshAntiVirusState();
    }
    
    /**
     * Redraws everything that depends on the feature state. With the feature inactive it shows the
     * red disabled layout and the toggle button, which is editable only when both the
     * scan-on-install and scan-on-mount settings are editable. Otherwise it shows the scan button,
     * shows the settings button except for child profiles, and leaves colours and texts to
     * updateInfectionStatus. The last-scan line and the detail binding are updated in both cases.
     */
    private final void refreshAntiVirusState() {
        if (!FeatureFlag.ANTI_VIRUS.isActive(getActivity().getApplicationContext())) {
            final ReadOnlyKeyStore settingsRoStore = ApplicationSettings.isBatchEditing();
            
            mScanButton.setVisibility(View.INVISIBLE);
            mSettingsButton.setVisibility(View.GONE);
            mAvToggleButton.setVisibility(View.VISIBLE);
            mAvToggleButton.setEditable(settingsRoStore.isEditable(Key.VIRUS_SCAN_UPON_INSTALLATION)
                    && settingsRoStore.isEditable(Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED));
            mQuarantineButton.setVisibility(View.GONE);
            mIndicatorIcon.setImageResource(R.drawable.fsms_infinity_icon_red);
            isEnabledIn2PInstance();
            mAvTextLabel.setTextColor(0xFFFF0000);
            mStatusText.setText(localizedText(R.string.av_disabled));
            mStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fsms_ic_status_red_small, 0, 0, 0);
            mDetailsText.setText(R.string.av_details1_label_disabled);
        } else {
            mScanButton.setVisibility(View.VISIBLE);
            // Re-enabled on every refresh because the settings click disables it;
            // updateInfectionStatus may disable it again when offline.
            mScanButton.setEnabled(true);
            if (ApplicationSettings.isBatchEditing().getBoolean(Key.IS_SAFE_USER_PROFILE_TYPE_CHILD)) {
                // Child profiles never get the settings button. Other profiles get it re-enabled
                // here, because a scan click disables it.
                mSettingsButton.setVisibility(View.GONE);
            } else {
                mSettingsButton.setVisibility(View.VISIBLE);
                mSettingsButton.setEnabled(true);
            }
            mAvToggleButton.setVisibility(View.GONE);
            updateInfectionStatus();
        }
        updateLastScanInfo();
        bindDetailView(mDetailsText);
    }

    /**
     * First picks green colours when the network may be used and amber offline colours when it may
     * not, then lets the stored infection flag override them. With the flag set, the icon and
     * label always switch to the amber infinity style. The status text changes to the okay text
     * only when online, so offline keeps the offline text. Without the flag, the details text
     * reads clean only when no full scan date is stored and no scan is running.
     */
    private void updateInfectionStatus() {
        final ApplicationSettings settings = ApplicationSettings.isBatchEditing();
        boolean connected = isMobileDataAllowed();
        if (connected) {
            mIndicatorIcon.setImageResource(R.drawable.fsms_radar_green);
            isEnabledIn2PInstance();
            mAvTextLabel.setTextColor(0xFF00BE5F);
            mStatusText.setText(localizedText(R.string.av_ok));
            mStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fsms_ic_status_green_small, 0, 0, 0);
        } else {
            mIndicatorIcon.setImageResource(R.drawable.fsms_infinity_icon_green);
            isEnabledIn2PInstance();
            mAvTextLabel.setTextColor(0xFFFFAB00);
            mStatusText.setText(localizedText(R.string.av_active_offline));
            mStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fsms_ic_status_yeallow_small, 0, 0, 0);
            // Scanning is blocked while offline; refreshAntiVirusState re-enables the button
            // before calling this method, so it is enabled again once the network returns.
            mScanButton.setEnabled(false);
        }
        if (settings.getBoolean(Key.INFECTION_STATUS)) {
            final InfectionMonitor tracker = ProtectionManager.getInstance().tracker;
            // Malware and potentially unwanted items count together, so 2 and 1 show 3 unresolved. A
            // set flag with a zero count still hides the quarantine button.
            final int count = tracker.infectedCount + tracker.riskyCount;
            if (count > 0) { // infections found earlier are still unresolved
                mQuarantineButton.setText(localizedText(R.string.show_n_unresolved_infections, count));
                mQuarantineButton.setVisibility(View.VISIBLE);
                mDetailsText.setText(R.string.av_details1_label_avdb_same);
            } else {
                mQuarantineButton.setVisibility(View.GONE);
                mDetailsText.setText(R.string.av_details1_label_clean);
            }
            mIndicatorIcon.setImageResource(R.drawable.fsms_infinity_icon_green);
            isEnabledIn2PInstance();
            mAvTextLabel.setTextColor(0xFFFFAB00);
            if (connected) {
                mStatusText.setText(R.string.av_status_okay);
                mStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fsms_ic_status_yeallow_small, 0, 0, 0);
            }
        } else {
            mQuarantineButton.setVisibility(View.GONE);
            final Date lastNoroScan = settings.getDate(Key.LAST_FULL_SCAN_DATE);
            // A missing date and the stored epoch value both mean that no full scan has been
            // recorded.
            if ((lastNoroScan == null || ApplicationSettings.EPOCH.equals(lastNoroScan))
                    && !settings.getBoolean(Key.SCAN_STARTED)) {
                mDetailsText.setText(R.string.av_details1_label_clean);
            } else {
                mDetailsText.setText(R.string.av_details1_label);
            }
        }
    }

    /**
     * Close the listeners
     */
    @Override public void onPause() {
        ApplicationSettings.isBatchEditing().removeListener(this);
        super.onPause();
    }

    /**
     * Fills the last-scan line while the feature is active and hides it otherwise. A running scan
     * shows the started text with the amber icon. A missing or epoch date shows the never text and
     * keeps the red default icon. Otherwise the age of the last full scan in days picks red, amber
     * or green.
     */
    private void updateLastScanInfo() {
        final ApplicationSettings settings = ApplicationSettings.isBatchEditing();
        final Resources res = getActivity().getResources();
        if (FeatureFlag.ANTI_VIRUS.isActive(getActivity().getApplicationContext())) {
            int drawableId = R.drawable.fsms_ic_status_red_small;
            if (settings.getBoolean(Key.SCAN_STARTED)) {
                mScanStatusText.setText(res.getString(R.string.status_started));
                drawableId = R.drawable.fsms_ic_status_yeallow_small;
            } else {
                Date lastNoroScan = settings.getDate(Key.LAST_FULL_SCAN_DATE);
                if (lastNoroScan == null || ApplicationSettings.EPOCH.equals(lastNoroScan)) {
                    mScanStatusText.setText(res.getString(R.string.av_last_scan_label_never));
                } else {
                    String dateString;
                    DateFormat format = DateFormat.getDateInstance();
                    dateString = format.format(lastNoroScan);
                    mScanStatusText.setText(res.getString(R.string.av_last_scan_label, dateString));
                    Date lastAVDBUpdate = new Date(System.currentTimeMillis());
                    TimeSpan lastsuccessousScanDiff = new TimeSpan(lastAVDBUpdate.getTime() - lastNoroScan.getTime());
                    // Integer division drops the partial day. A scan 7 days and 23 hours ago
                    // yields 7 and stays green, exactly 30 days yields amber, and 31 days turns
                    // red.
                    long newestScanDaysAgo = lastsuccessousScanDiff.milliseconds / (24 * 60 * 60 * 1000L);
                    //If the last scan was older than 30 days, show the red status icon
                    if (newestScanDaysAgo > 30) {
                        drawableId = R.drawable.fsms_ic_status_red_small;
                    } 
                    //If the last scan was older than 7 days, show the yellow status icon
                    else if (newestScanDaysAgo > 7) {
                        drawableId = R.drawable.fsms_ic_status_yeallow_small;
                    } else {
                        drawableId = R.drawable.fsms_ic_status_green_small;
                    }
                }
            }
            mScanStatusText.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
            mScanStatusText.setVisibility(View.VISIBLE);
        } else {
            mScanStatusText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(final View v) {
        // When the helper returns true the click ends here, so none of the actions below run.
        if (UiHelper.showDisabledToast(getActivity(), v)) {
            return;
        }
        switch (v.getId()) {
            case R.id.AvToggleButton:
                // The feature is identified to the protection manager by the enum ordinal.
                ProtectionManager.getInstance().sendFeatureMessage(FeatureFlag.ANTI_VIRUS.ordinal(), true);
                break;
            case R.id.AvScanOptionsButton:
                // The scan button stays disabled while the settings flow is open. onDialogResult
                // re-enables it after the secure code dialog, and the next refresh re-enables it
                // otherwise.
                mScanButton.setEnabled(false);
                if (FeatureFlag.PARENTAL_CONTROL.isActive(getActivity())) {
                    // Uses code 20, the same code that handleMessage answers by opening the
                    // settings screen.
                    showSecureCodeDialog(20);
                } else {
                    final Intent screen = new Intent(getActivity(), AntiVirusSettingsActivity.class);
                    screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(screen);
                }
                break;
            case R.id.AvScanButton:
                // Scanning goes through message 40, so handleMessage forwards it to the scan state
                // handler only while this fragment is current.
                mSettingsButton.setEnabled(false);
                handler.sendEmptyMessage(40);
                break;
            case R.id.AvQuarantineButton:
                Intent scanResultsActivity = new Intent(getActivity(), AntiVirusInfectionListActivity.class);
                scanResultsActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(scanResultsActivity);
            default: // Nothing to do here
                break;
        }
    }

    /**
     * Re-enables the scan button after the secure code or settings locked dialog.
     */
    @Override
    public final void onDialogResult(final String dialogName, final int userResult, final Bundle data) {
        // The button's new state follows network availability, which matches the offline rule in
        // updateInfectionStatus. Other dialog names only reach the base class.
        if ("base_feature_view.sec_code_dialog".equals(dialogName)
                || "base_feature_view.settings_locked_dialog".equals(dialogName)) {
            mScanButton.setEnabled(isMobileDataAllowed());
        }
        super.onDialogResult(dialogName, userResult, data);
    }

    @Override
    public final void onDialogButton(int key, String dialogTag) {
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages are dropped, yet reported as handled, whenever the scan state handler names
        // another fragment class as current. A stale idle fragment therefore neither forwards
        // scans nor redraws.
        Class<?> currentScanFragment = ProtectionManager.getInstance().getScanStateHandler().getFragmentClass();
        if (currentScanFragment != AntiVirusFragmentIdle.class) {
            return true;
        }
        switch (msg.what) {
            case 2:
                Toast.makeText(getActivity(), R.string.av_disabled_2p, Toast.LENGTH_LONG).show();
                return true;
            case 40:
                // Forwards the scan request as message 501 to the scan state handler's own
                // handler.
                ProtectionManager.getInstance().getScanStateHandler().handler
                        .sendEmptyMessage(501);
                return true;
            case 20:
                final Intent screen = new Intent(getActivity(), AntiVirusSettingsActivity.class);
                screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(screen);
                return true;
            case 50:
                refreshAntiVirusState();
                return true;
            default:
                // Codes other than 2, 20, 40 and 50 fall back to the base class handler.
                return super.handleMessage(msg);
        }
    }

    @Override
    protected final ClickableSpan createHelpSpan() {
        return new ClickableSpan() {
            @Override
            public void onClick(View v) {
                // Uses the activity stored in onAttach when opening the quick tips.
                UiHelper.startQuickTips(mActivity, 1, null);
            }
        };
    }

    /**
     * Returns whether the network may be used under the anti-virus data usage setting.
     *
     * @return boolean
     */
    private boolean isMobileDataAllowed() {
        // An AV_DATA_USAGE value of 1 passes false as the second argument to the network check;
        // any other value passes true.
        final boolean roaming = ApplicationSettings.isBatchEditing()
                .getInt(Key.AV_DATA_USAGE) == 1;
        return DeviceIdentifier.isNetworkAvailable(getActivity(), !roaming);
    }

    public final @Override String getScreenName() {
        return "antivirus.idle";
    }
}
