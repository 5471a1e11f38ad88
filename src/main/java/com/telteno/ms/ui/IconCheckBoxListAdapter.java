/*
 * An array adapter for a multiple-choice list whose items carry an icon and a label. The platform
 * row layout binds each item's label through toString, and getView adds the item's icon at the
 * start of the row, sized to the large icon dimension. The two ListItem subclasses add what a
 * screen needs to act on a checked row: a package and activity, or a web category and its grouped
 * categories.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telteno.ms.reputation.OrspCommon;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of an icon, a label and a check box for a multiple-choice list: installed apps or web
 * content categories. The list view keeps which rows are checked.
 */
public class IconCheckBoxListAdapter extends ArrayAdapter<IconCheckBoxListAdapter.ListItem> {

    public IconCheckBoxListAdapter(Context context, List<? extends ListItem> items) {
        // Copies the items into a new list, so adding to or removing from the adapter leaves the
        // caller's list alone. The platform layout is a single checkable text view, which getView
        // relies on when it casts.
        super(context, android.R.layout.simple_list_item_multiple_choice, new ArrayList<ListItem>(items));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super inflates or reuses the row and sets its text to the item's toString, which is the
        // label.
        TextView row = (TextView) super.getView(position, convertView, parent);
        Drawable icon = getItem(position).icon;
        int size = getContext().getResources().getDimensionPixelSize(R.dimen.large_icon_size);
        if (icon != null) {
            // setCompoundDrawablesRelative draws with the bounds set here, not the intrinsic size;
            // a size of 48 px gives a 48 by 48 icon.
            icon.setBounds(0, 0, size, size);
        }
        // A null icon clears any icon that a recycled row still shows.
        row.setCompoundDrawablesRelative(icon, null, null, null);
        // The gap is a quarter of the icon size, for example 12 px for a 48 px icon.
        row.setCompoundDrawablePadding(size / 4);
        return row;
    }

    /** The row text is the label. */
    public static class ListItem {
        final Drawable icon;
        final String label;

        ListItem(Drawable icon, String label) {
            this.icon = icon;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * An installed app; activity names the app's entry shown instead of the app itself, or is
     * null.
     */
    public static class AppControlListItem extends ListItem {
        final String packageName;
        final String activity;

        public AppControlListItem(String packageName, String activity, Drawable icon, String label) {
            super(icon, label);
            this.packageName = packageName;
            this.activity = activity;
        }
    }

    /** A web content category together with the categories shown under it. */
    public static class WebCategoryListItem extends ListItem {
        final OrspCommon.OrspCategory category;
        final OrspCommon.OrspCategory[] groupedCategories;

        public WebCategoryListItem(OrspCommon.OrspCategory category, String title, Drawable icon,
                OrspCommon.OrspCategory... groupedCategories) {
            super(icon, title);
            this.category = category;
            // When no grouped categories are passed, this is an empty array.
            this.groupedCategories = groupedCategories;
        }
    }
}
