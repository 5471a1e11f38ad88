/*
 * An array adapter of infected files. getView inflates a two-line platform row or reuses the
 * recycled one, then writes the detection name on top and the location below it.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telteno.antivirus.InfectedFile;

/**
 * Rows of the infection list: the detection name, and below it the package of an application or
 * the path of a file.
 */
public class InfectionListAdapter extends ArrayAdapter<InfectedFile> {

    public InfectionListAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; both text lines are overwritten below, so nothing stale
        // remains.
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        final InfectedFile file = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(file.infectionName);
        ((TextView) row.findViewById(android.R.id.text2)).setText(file.isApplication ? file.packageName : file.path);
        return row;
    }
}
