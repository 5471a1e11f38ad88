/*
 * The results page for a clean scan: each resume sets the clean texts and the green icon, and the
 * clean button runs CleanAndContinueTask.
 */
package com.telteno.ms.ui;

import android.view.View;

/**
 * Anti-virus page shown when a scan has ended without unresolved infections.
 */
public class AntiVirusFragmentFinished extends AntiVirusBaseFragmentScanResults implements View.OnClickListener {

    @Override
    public void onResume() {
        super.onResume();
        updateInfectionState(false);
        mIndicatorIcon.setImageResource(R.drawable.fsms_av_infections_icon_green);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.AvCleanAndContinue) {
            // This is called from a click on the UI thread, so runOnUiThread runs the task at
            // once.
            getActivity().runOnUiThread(new CleanAndContinueTask());
        }
    }

    @Override
    public final String getScreenName() {
        return "antivirus.scan_finished";
    }
}
