/*
 * Feeds the all-apps privacy list. Each group row is a rating with its label, and opening a group
 * queries the apps with that rating. Group rows also get the rating indicator; child rows show the
 * app name and its package.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.telteno.ms.applicationprivacy.AppPrivacyContentProviderContract.Ratings;

/**
 * Groups are the ratings with their labels (the provider's all/), children the apps with that
 * rating (all/&lt;rating&gt;), sorted by name.
 */
public class AppPrivacyListAdapterAllApps extends ApplicationPrivacyListAdapter {

    public AppPrivacyListAdapterAllApps(Context context) {
        super(context,
                new String[] {"column_rating_string"},
                new int[] {R.id.app_privacy_item_title},
                new String[] {"column_application_name", "column_package_name"},
                new int[] {R.id.app_privacy_item_title, R.id.app_privacy_item_subtitle},
                R.layout.app_privacy_list_item,
                R.layout.app_privacy_list_item);
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // The rating number becomes the path segment, so rating 2 queries all/2 with APP_COLUMNS.
        int rating = groupCursor.getInt(groupCursor.getColumnIndexOrThrow("column_rating"));
        return context.getContentResolver().query(Uri.withAppendedPath(Ratings.ALL_URI, String.valueOf(rating)),
                Ratings.APP_COLUMNS, null, null, null);
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        // super binds the label first; the indicator is then set from the same row's rating.
        super.bindGroupView(view, context, cursor, isExpanded);
        setRatingIndicator((ImageView) view.findViewById(R.id.app_privacy_rating_indicator),
                cursor.getInt(cursor.getColumnIndexOrThrow("column_rating")));
    }
}
