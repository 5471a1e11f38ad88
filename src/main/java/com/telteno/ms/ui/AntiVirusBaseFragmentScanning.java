/*
 * The page registers its six views with the shared ScanProgressHandler when its view is created
 * and clears them when the view is destroyed. This way progress updates land only on a live page.
 * The stop button posts message 502 to the scan state handler's own handler and then stays
 * disabled.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.scan.ProtectionManager;

/**
 * The anti-virus page while a scan runs: its views are bound to the scan state handler's
 * ScanProgressHandler, which keeps the title, bar, counts and current file up to date; the stop
 * button asks the handler to stop the scan (message 502).
 */
public class AntiVirusBaseFragmentScanning extends BaseFeatureView implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fsms_anti_virus_fragment_scanning, container, false);
        view.findViewById(R.id.AvStopButton).setOnClickListener(this);
        // The argument order matters: title, progress bar, files found, total, remaining and
        // current file name.
        ProtectionManager.getInstance().getScanStateHandler().progressHandler.bindViews(
                (TextView) view.findViewById(R.id.AvScanTitle),
                (ProgressBar) view.findViewById(R.id.AvScanProgress),
                (TextView) view.findViewById(R.id.AvScanFilesFound),
                (TextView) view.findViewById(R.id.AvScanTotal),
                (TextView) view.findViewById(R.id.AvScanRemaining),
                (TextView) view.findViewById(R.id.AvScanFileName));
        return view;
    }

    @Override
    public void onDestroyView() {
        // The handler outlives this page; it must not keep updating detached views.
        ProtectionManager.getInstance().getScanStateHandler().progressHandler.bindViews(null, null, null, null, null, null);
        // The views are cleared before super.onDestroyView, while they are still those of this
        // page.
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.AvStopButton) {
            // The button is disabled first, so repeated taps post only one stop request from it.
            v.setEnabled(false);
            ProtectionManager.getInstance().getScanStateHandler().handler.sendEmptyMessage(502);
        }
    }

    @Override
    protected final String getFeatureKey() {
        // This is a fixed key rather than the class name, unlike the scan result pages.
        return "AntiVirusFragmentScanning";
    }

    @Override
    public final String getScreenName() {
        return "antivirus.scanning";
    }
}
