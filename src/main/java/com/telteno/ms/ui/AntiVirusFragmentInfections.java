/*
 * Shows the anti-virus screen used while scan results remain, and sets its icon from the
 * protection manager's infection counts each time it resumes. A pending update flag on the scan
 * state handler makes it open the infection list once.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.view.View;

import app.scan.InfectionMonitor;
import app.scan.ProtectionManager;

/**
 * Anti-virus fragment shown while unresolved infections are left.
 */
public class AntiVirusFragmentInfections extends AntiVirusBaseFragmentScanResults implements View.OnClickListener{

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.AvCleanAndContinue:
                // The clean-and-continue task is posted through the activity so that it runs on
                // the UI thread.
                getActivity().runOnUiThread(new CleanAndContinueTask());
                break;
            case R.id.AvInfectionListButton:
                Intent scanResultsActivity = new Intent(getActivity(), AntiVirusInfectionListActivity.class);
                scanResultsActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(scanResultsActivity);
            default: // Nothing to do here
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final ScanStateHandler scanStateHandler = ProtectionManager.getInstance().getScanStateHandler();
        if (scanStateHandler.readyForUpdate) {
            // The flag is cleared before the list opens, so later resumes do not reopen the list.
            scanStateHandler.readyForUpdate = false;

            final Intent intent = new Intent(getActivity(), AntiVirusInfectionListActivity.class);
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }

        final InfectionMonitor snapshot = ProtectionManager.getInstance().tracker;
        // Malware and potentially unwanted items count together; any unresolved one marks a breach.
        boolean breach = snapshot.infectedCount + snapshot.riskyCount > 0;
        updateInfectionState(breach);

        int iconResid;
        // A stop request also shows the red icon, even with zero unresolved items; for example,
        // counts 0 and 0 with a stop pending still give red.
        if (breach || scanStateHandler.stopRequested) {
            iconResid = R.drawable.fsms_av_infections_icon_red;
        } else {
            iconResid = R.drawable.fsms_av_infections_icon_green;
        }
        mIndicatorIcon.setImageResource(iconResid);
    }

    @Override
    public final String getScreenName() {
        return "antivirus.idle_with_infections";
    }
}
