/*
 * An adapter over two parallel string arrays from resources: titles for the rows and, at the same
 * index, addresses returned as the items.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The "Learn more" links of the drawer menu: each row shows a title, and its item is the address,
 * which may still hold placeholders such as [FSMS_LANGUAGE] (UiHelper.replacePlaceholders).
 */
public class LearnMoreItemAdapter extends BaseAdapter {
    private final Context context;
    private final String[] titles;
    private final String[] addresses;

    /**
     * Both arrays are read once here. The row count follows titles, so addresses must hold at
     * least as many entries, or getItem throws for the last rows.
     */
    public LearnMoreItemAdapter(Context context) {
        this.context = context;
        titles = context.getResources().getStringArray(R.array.learn_more_titles);
        addresses = context.getResources().getStringArray(R.array.learn_more_addresses);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        // The item is the address, not the row's title.
        return addresses[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when there is one; only the text changes per position.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        row.setText(titles[position]);
        return row;
    }
}
