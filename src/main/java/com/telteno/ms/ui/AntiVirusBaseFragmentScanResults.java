/*
 * A base for the finished-scan pages: onCreateView inflates the shared results layout and keeps
 * its icon, text and two buttons. updateInfectionState then switches these views between the
 * breach look and the clean look. Button clicks reach the subclass only if it implements
 * View.OnClickListener. CleanAndContinueTask reads the unresolved infections from the app's scan
 * content provider, hands them to the scan service and returns the scan state handler to idle.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.antivirus.InfectedFile;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.ArrayList;
import java.util.List;

import app.scan.InfectionMonitor;
import app.scan.ProtectionManager;
import app.scan.ScanServiceClient;

/**
 * Base of the pages shown when a scan has ended: the result icon and text, "clean and continue"
 * (CleanAndContinueTask) and the button to the infection list. Subclasses that are
 * click listeners get the buttons' clicks.
 */
public abstract class AntiVirusBaseFragmentScanResults extends BaseFeatureView {
    protected ImageView mIndicatorIcon;
    private TextView mResultText;
    private Button mCleanButton;
    private Button mListButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fsms_anti_virus_fragment_results, container, false);
        mIndicatorIcon = (ImageView) view.findViewById(R.id.AvTextIcon);
        mResultText = (TextView) view.findViewById(R.id.AvResultTextView);
        mCleanButton = (Button) view.findViewById(R.id.AvCleanAndContinue);
        mListButton = (Button) view.findViewById(R.id.AvInfectionListButton);
        // Without the interface the buttons get no listener and do nothing.
        if (this instanceof View.OnClickListener) {
            mCleanButton.setOnClickListener((View.OnClickListener) this);
            mListButton.setOnClickListener((View.OnClickListener) this);
        }
        return view;
    }

    @Override
    protected final String getFeatureKey() {
        // Each subclass reports its own simple class name, so renaming a subclass changes its
        // feature key.
        return getClass().getSimpleName();
    }

    /**
     * Shows the count of unresolved infections and the list button when there is a breach, the
     * clean result and a plain "continue" otherwise.
     */
    protected final void updateInfectionState(boolean breach) {
        // Call this only after onCreateView, which sets the views written here.
        if (breach) {
            final InfectionMonitor tracker = ProtectionManager.getInstance().tracker;
            // Infected and risky entries are counted together. For example, 2 infected and 1 risky
            // give 3, which is passed both as the plural quantity and as the format argument.
            final int count = tracker.infectedCount + tracker.riskyCount;
            mResultText.setText(getResources().getQuantityString(R.plurals.av_result_infected, count, count));
            mCleanButton.setText(R.string.av_clean_and_continue);
            mListButton.setVisibility(View.VISIBLE);
        } else {
            mResultText.setText(R.string.av_details1_label_clean);
            mCleanButton.setText(R.string.av_continue);
            mListButton.setVisibility(View.GONE);
        }
    }

    /**
     * "Clean and continue" of the scan result pages, run on the UI thread: every unresolved
     * infection is handed to the scan service for removal, and the anti-virus page goes back to idle.
     */
    static class CleanAndContinueTask implements Runnable {

        @Override
        public void run() {
            // With no scan service client nothing is reported, but the page still returns to idle
            // below.
            final ScanServiceClient client = ProtectionManager.getInstance().featureController;
            if (client != null) {
                final Context context = MobileSecurityApplication.getInstance();
                // Rows come from the infections table of the app's own ScanContentProvider, and
                // only rows whose c6 equals 0 are taken.
                final Uri uri = Uri.parse("content://" + context.getPackageName() + ".ScanContentProvider/infections");
                // The same columns and rows as the infection list.
                final Cursor cursor = context.getContentResolver().query(uri, new String[] {"c3", "c2", "c5", "c4", "c8"},
                        "c6 = ?", new String[] {Integer.toString(0)}, null);
                final List<InfectedFile> infections = new ArrayList<InfectedFile>();
                // A null cursor leaves the list empty, and the empty list is still reported.
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // The constructor is filled from c2 (index 1), c3 (0), c4 (3), c5 (2) and
                        // c8 (4), so the projection and these indexes must change together.
                        infections.add(new InfectedFile(cursor.getString(1), cursor.getString(0), cursor.getString(3),
                                cursor.getInt(2), cursor.getInt(4)));
                    }
                    cursor.close();
                }
                client.reportInfectedFiles(infections);
            }
            final ScanStateHandler stateHandler = ProtectionManager.getInstance().getScanStateHandler();
            // The reset comes before the refresh, so the refreshed activity shows the idle page.
            stateHandler.reset();
            stateHandler.refreshActivity();
        }
    }
}
