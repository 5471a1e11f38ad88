/*
 * Fragment for the statistics feature: it inflates fragment_statistics without attaching it, runs
 * UiHelper.readViewTag over the root, and gives its BaseFeatureView parent fixed feature-key and
 * screen-name strings.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class StatisticsFragment extends BaseFeatureView
{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_statistics, container, false);
        UiHelper.readViewTag(root);
        return root;
    }

    @Override
    protected final String getFeatureKey() {
        return "StatisticsFragment";
    }

    @Override
    public final String getScreenName() {
        return "statistics";
    }
}
