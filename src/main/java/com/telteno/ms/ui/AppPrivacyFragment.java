/*
 * Shows the privacy ratings as a list fed by a CursorLoader on the provider's all/ query.
 * onCreateView builds the list and an adapter that has no cursor yet. onViewCreated starts the
 * loader, whose callbacks swap each new cursor into the adapter. A tap reads the rating of the
 * tapped row and opens the rating screen.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telteno.ms.applicationprivacy.AppPrivacyContentProviderContract.Ratings;

/**
 * The app privacy page: how many apps have each privacy rating. Tapping a rating opens the app
 * list (AppPrivacyRatingActivity) with that rating's group open.
 */
public class AppPrivacyFragment extends BaseFeatureView implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    private SimpleCursorAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_app_privacy, container, false);
        ((TextView) root.findViewById(R.id.info_title)).setText(R.string.menu_privacy);
        ((TextView) root.findViewById(R.id.info_text)).setText(R.string.app_privacy_summary);

        // Starts with no cursor and with flags 0, so the adapter registers no content observer of
        // its own; re-querying is the loader's job.
        adapter = new SimpleCursorAdapter(getActivity(), R.layout.app_privacy_list_item, null,
                new String[] {"column_rating_string"}, new int[] {R.id.app_privacy_item_title}, 0) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // super binds the rating label into the title. The indicator is then set from the
                // rating number of the same row.
                super.bindView(view, context, cursor);
                ApplicationPrivacyListAdapter.setRatingIndicator((ImageView) view.findViewById(R.id.app_privacy_rating_indicator),
                        cursor.getInt(cursor.getColumnIndexOrThrow("column_rating")));
            }
        };
        ListView list = (ListView) root.findViewById(R.id.app_privacy_rating_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initLoader with id 0 reuses a loader that survived a configuration change and delivers
        // its last cursor again instead of querying anew.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The cursor follows the provider's change notifications, so the counts stay current.
        return new CursorLoader(requireContext(), Ratings.ALL_URI, Ratings.RATINGS_WITH_LABELS, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the old cursor; the loader owns its cursors and closes them.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor, so the list never
        // reads a closed cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem returns the adapter's cursor already moved to the tapped row.
        Cursor cursor = (Cursor) adapter.getItem(position);
        // For example, tapping a row with rating 2 puts 2 in the extra, while a row with rating 0
        // sends no extra at all.
        int rating = cursor.getInt(cursor.getColumnIndexOrThrow("column_rating"));
        Intent intent = new Intent(getActivity(), AppPrivacyRatingActivity.class);
        // Rating 0 is left out: the rating screen reads 0 as the position of the rating 3 group.
        if (rating > 0) {
            intent.putExtra(AppPrivacyRatingActivity.EXTRA_RATING_GROUP_TO_OPEN, rating);
        }
        startActivity(intent);
    }

    @Override
    protected final String getFeatureKey() {
        return "AppPrivacyFragment";
    }

    @Override
    public final String getScreenName() {
        return "app_privacy";
    }
}
