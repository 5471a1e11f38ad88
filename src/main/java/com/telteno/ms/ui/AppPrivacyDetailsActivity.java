/*
 * Shows one installed app's privacy rating and its permissions in an expandable list. onCreate
 * fills the header from the launching intent's extras. It then builds an adapter whose group
 * cursor comes from the provider's details query for the package, and whose child cursors are
 * queried per group from that group's category. The adapter owns all these cursors, and onDestroy
 * closes them through changeCursor(null).
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.applicationprivacy.AppPrivacyContentProviderContract.Ratings;

/**
 * One app's privacy rating and its permissions, grouped into the rating categories (the
 * provider's details/&lt;package&gt;, then permissions/&lt;category&gt; for each group).
 */
public class AppPrivacyDetailsActivity extends BaseFullScreenActivity {

    /**
     * Kept as a field so that onDestroy can hand it a null cursor.
     */
    private ApplicationPrivacyListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_privacy_details);

        Intent intent = getIntent();
        String packageName = intent.getStringExtra("extra_details_package_name");
        ((TextView) findViewById(R.id.app_privacy_item_title)).setText(intent.getStringExtra("extra_details_application_name"));
        ((TextView) findViewById(R.id.app_privacy_item_subtitle)).setText(packageName);
        // A missing rating extra reads as 0.
        ApplicationPrivacyListAdapter.setRatingIndicator((ImageView) findViewById(R.id.app_privacy_rating_indicator),
                intent.getIntExtra("extra_details_application_rating", 0));

        // Groups show the category label as the title. Children show the permission name as the
        // title and its description as the subtitle, both in the same row layout.
        adapter = new ApplicationPrivacyListAdapter(this,
                new String[] {"column_rating_type_string"},
                new int[] {R.id.app_privacy_item_title},
                new String[] {"column_rating_name", "column_rating_description"},
                new int[] {R.id.app_privacy_item_title, R.id.app_privacy_item_subtitle},
                R.layout.app_privacy_list_item,
                R.layout.app_privacy_list_item) {
            @Override
            protected Cursor getChildrenCursor(Cursor groupCursor) {
                // The group's category value becomes the last path segment of the permissions
                // query. getColumnIndexOrThrow throws if CATEGORY_COLUMNS leaves that column out.
                String category = groupCursor.getString(groupCursor.getColumnIndexOrThrow("column_rating_type"));
                return getContentResolver().query(Uri.withAppendedPath(Ratings.PERMISSIONS_URI, category),
                        Ratings.PERMISSION_COLUMNS, null, null, null);
            }
        };
        // Null when the app is no longer installed; the list then stays empty.
        adapter.setGroupCursor(getContentResolver().query(Uri.withAppendedPath(Ratings.DETAILS_URI, packageName),
                Ratings.CATEGORY_COLUMNS, null, null, null));
        ((ExpandableListView) findViewById(R.id.expandable_list)).setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        // Closes the group cursor and the children cursors the adapter holds.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    protected final String resolveDialog(String dialogName) {
        return null;
    }

    @Override
    public final String getScreenName() {
        return "app_privacy_details_activity";
    }
}
