/*
 * Shows the app privacy ratings in an expandable list and keeps at most one group expanded at a
 * time. The group cursor is loaded off the main thread by QueryHandler and loaded again by
 * AppPrivacyContentObserver whenever the ratings URI changes. After each load, the remembered
 * group is expanded again. That group comes from an intent extra or the saved instance state. The
 * expand and collapse listeners share openedGroup and collapsingOtherGroup to track which group is
 * open. While the activity is resumed, a local broadcast that reports changed remote settings
 * closes it.
 */
package com.telteno.ms.ui;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ExpandableListView;

import com.telteno.ms.R;
import com.telteno.ms.applicationprivacy.AppPrivacyContentProviderContract.Ratings;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.lang.ref.WeakReference;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AppPrivacyRatingActivity extends BaseFullScreenActivity {

    ApplicationPrivacyListAdapter adapter;

    private ExpandableListView listView;

    private QueryHandler queryHandler;

    private AppPrivacyContentObserver contentObserver;

    /**
     * Position of the one expanded group, or -1 when none is open. It is saved in
     * onSaveInstanceState and applied by QueryHandler only after the cursor has arrived, because
     * before that the list has no groups.
     */
    private int openedGroup = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final AppPrivacyRatingActivity activity = this;

        setContentView(R.layout.app_privacy_rating_activity);

        // Help button
        helpView = findViewById(R.id.help_button);
        helpView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UiHelper.startQuickTips(activity, 6, null);
            }
        });
        helpView.post(new UiHelper.TouchResizer(helpView));


        listView = (ExpandableListView) findViewById(R.id.expandable_list);
        // Expanding a new group collapses the previous one first. It sets collapsingOtherGroup so
        // the collapse listener keeps openedGroup. Example: group 1 is open and the user expands
        // group 2. The flag is set, group 1 collapses, the collapse listener sees the flag and
        // only clears it, and then openedGroup becomes 2.
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int position) {
                // Expanding the already-tracked group, as QueryHandler does after a reload, must
                // not collapse that same group.
                if (openedGroup == position) {
                    return;
                } else if (openedGroup != -1) {
                    collapsingOtherGroup = true;
                    listView.collapseGroup(openedGroup);
                }
                openedGroup = position;
            }
        });
        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int position) {
                // Only a collapse made by the user (no flag set) means no group is open any more.
                if (!collapsingOtherGroup) {
                    openedGroup = -1;
                }
                collapsingOtherGroup = false;
            }
        });
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView topLevelListView,
                    View view, int position, long id) {
                // Returning true consumes the click, so a group with no children can never expand
                // and never becomes openedGroup.
                if (adapter.getChildrenCount(position) == 0) {
                    return true;
                }
                return false;
            }
        });

        // An explicit request in the intent wins over saved state. Removing the extra means later
        // reads of this intent no longer see the request.
        if (getIntent().hasExtra(EXTRA_RATING_GROUP_TO_OPEN)) {
            openedGroup = getIntent().getIntExtra(EXTRA_RATING_GROUP_TO_OPEN, -1);
            getIntent().removeExtra(EXTRA_RATING_GROUP_TO_OPEN);

            // Map the requested rating to its group position in the list
            if (openedGroup != -1 && openedGroup != 0) {
                // Converts the requested rating to a list position. Rating 1 maps to group 2,
                // rating 2 to group 1, and rating 3 to group 0. The values -1 and 0 pass through
                // unchanged.
                openedGroup = 3 - openedGroup;
            }
        } else if (savedInstanceState != null) {
            openedGroup = savedInstanceState.getInt(PRIVACY_SETTINGS_OPENED_GROUP, -1);
        }

        // The adapter starts without a cursor; rows appear only once QueryHandler sets the group
        // cursor.
        adapter = new AppPrivacyListAdapterAllApps(this);
        listView.setAdapter(adapter);

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view,
                    int position, int childPosition, long id) {

                Cursor cursor = adapter.getChild(position, childPosition);
                // The child cursor must be positioned on the clicked row before its columns are
                // read.
                cursor.moveToPosition(childPosition);

                String childpackageName = cursor.getString(
                        cursor.getColumnIndex("column_package_name"));

                Object[] args = new Object[] {position, childPosition, childpackageName};

                // Tapping this app's own entry opens a web page instead of the details screen.
                if (getPackageName().equals(childpackageName)) {
                    UiHelper.openUrl(activity, "https://mobile.vendor.example/permissions");
                } else {
                    // The details screen receives the package name, label and rating read from the
                    // clicked row, so it needs no query of its own to show them.
                    Intent intent = new Intent(AppPrivacyRatingActivity.this, AppPrivacyDetailsActivity.class);
                    intent.putExtra("extra_details_package_name", childpackageName);
                    String applicationName = cursor.getString(cursor.getColumnIndex("column_application_name"));
                    int rating = cursor.getInt(cursor.getColumnIndex("column_rating"));
                    intent.putExtra("extra_details_application_name", applicationName);
                    intent.putExtra("extra_details_application_rating", rating);

                    startActivity(intent);
                }
                return false;
            }
        });

        // The results come back through onQueryComplete on the thread that built the handler, here
        // the main thread, so the adapter is updated there.
        queryHandler = new QueryHandler(MobileSecurityApplication.getInstance(), this);
        queryHandler.startQuery(0, null,
                Ratings.ALL_URI,
                Ratings.RATINGS_WITH_LABELS, null, null, null);

        // The Handler is created on the main thread, so onChange, and the follow-up query, start
        // there. The false argument limits notifications to exactly Ratings.ALL_URI.
        contentObserver = new AppPrivacyContentObserver(new Handler());
        getContentResolver()
                .registerContentObserver(Ratings.ALL_URI,
                        false, contentObserver);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt(PRIVACY_SETTINGS_OPENED_GROUP, openedGroup);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter;
        // The receiver is registered only between onResume and onPause, so a broadcast sent while
        // paused does not finish the activity.
        filter = new IntentFilter("rss.bc_remote_settings_handled");
        LocalBroadcastManager.getInstance(MobileSecurityApplication.getInstance()).registerReceiver(settingsReceiver, filter);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(MobileSecurityApplication.getInstance())
                .unregisterReceiver(settingsReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy(){
        // The observer is unregistered first so no new query starts while the activity is torn
        // down.
        getContentResolver()
                .unregisterContentObserver(contentObserver);
        // Once the reference is cleared, any query still in flight sees a null activity and closes
        // its cursor instead of handing it to a dead adapter.
        queryHandler.activityRef.clear();
        if (adapter != null) {
            // Drops the adapter's cursor before the adapter reference is cleared.
            adapter.changeCursor(null);
            adapter = null;
        }
        super.onDestroy();
    }

    @Override
    protected final String resolveDialog(String name) {
        return null;
    }

    @Override
    public final String getScreenName() {
        return "app_privacy_rating_activity";
    }

    /**
     * Static, holding only a weak reference, so a pending query does not keep a destroyed activity
     * reachable.
     */
    final static class QueryHandler extends AsyncQueryHandler {
        final WeakReference<AppPrivacyRatingActivity> activityRef;

        public QueryHandler(Context context, AppPrivacyRatingActivity activity) {
            super(context.getContentResolver());
            activityRef = new WeakReference<AppPrivacyRatingActivity>(activity);
        }

        @Override
        protected final void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (cursor == null) {
                return;
            }

            AppPrivacyRatingActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // Each completed query replaces the group cursor and refreshes the list.
                activity.adapter.setGroupCursor(cursor);
                activity.adapter.notifyDataSetChanged();

                int openedGroup = activity.openedGroup;
                // The expandGroup call goes through onGroupExpand. Because openedGroup already
                // equals the position, that listener returns early.
                if (openedGroup != -1 && !activity.listView.isGroupExpanded(openedGroup)) {
                    activity.listView.expandGroup(openedGroup);
                }
            } else {
                // The cursor is closed here because no adapter will take ownership of it.
                cursor.close();
            }
        }
    }

    /**
     * Re-runs the same ratings query each time the observed URI changes, using the activity's
     * QueryHandler.
     */
    final class AppPrivacyContentObserver extends ContentObserver {
        private AppPrivacyRatingActivity activity = AppPrivacyRatingActivity.this;

        public AppPrivacyContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public final boolean deliverSelfNotifications() {
            // Changes this observer causes itself are not delivered.
            return false;
        }

        @Override
        public final void onChange(boolean selfChange) {
            activity.queryHandler.startQuery(0, null,
                    Ratings.ALL_URI,
                    Ratings.RATINGS_WITH_LABELS, null, null, null);
        }
    }

    private static final String PRIVACY_SETTINGS_OPENED_GROUP = "privacy_settings_opened_group";

    public static final String EXTRA_RATING_GROUP_TO_OPEN = "extra_rating_group_to_open";

    private boolean collapsingOtherGroup;

    private View helpView;

    private final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action is ignored.
            if (intent == null || !intent.getAction().equals("rss.bc_remote_settings_handled")) {
                return;
            }
            Bundle extras = intent.getExtras();
            // The activity closes only when the broadcast carries the extra set to true; a missing
            // extras bundle counts as no change.
            final boolean changesObserved = extras != null ? extras.getBoolean("rss.bc_extra_changes_happened", false) : false;
            if (changesObserved) {
                finish();
            }
        }
    };
}
