package com.telteno.ms.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.scan.InfectionMonitor;
import app.scan.ProtectionManager;

/**
 * Base of the pages shown when a scan has ended: the result icon and text, "clean and continue"
 * (AntiVirusBaseFragmentScanResults$1) and the button to the infection list. Subclasses that are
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
        if (this instanceof View.OnClickListener) {
            mCleanButton.setOnClickListener((View.OnClickListener) this);
            mListButton.setOnClickListener((View.OnClickListener) this);
        }
        return view;
    }

    @Override
    protected final String getFeatureKey() {
        return getClass().getSimpleName();
    }

    /**
     * Shows the count of unresolved infections and the list button when there is a breach, the
     * clean result and a plain "continue" otherwise.
     */
    protected final void updateInfectionState(boolean breach) {
        if (breach) {
            final InfectionMonitor tracker = ProtectionManager.getInstance().tracker;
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
}
