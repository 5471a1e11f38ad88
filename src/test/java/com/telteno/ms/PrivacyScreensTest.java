/*
 * Tests app privacy ratings against one installed package that requests four permissions: SMS
 * reading, fine location, camera and internet. The test queries the rating content provider for
 * that package's permission count. It also opens the rating list screen on a group passed as an
 * extra, then clicks through to the details screen. In every test's set-up, the package is
 * installed before the EULA state is stored.
 */
package com.telteno.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ExpandableListView;

import com.telteno.ms.applicationprivacy.AppPrivacyContentProviderContract.Ratings;
import com.telteno.ms.ui.AppPrivacyDetailsActivity;
import com.telteno.ms.ui.AppPrivacyRatingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** App privacy: ratings from the apps' permissions, the rating list and an app's details. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyScreensTest {
    private final AppHost host = new AppHost();

    /** An app asking for SMS, location, camera and one other permission. */
    @Before
    public void installApp() {
        // Only the package name, the label and the requested permissions are set before the
        // package manager shadow installs the PackageInfo.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.spy";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.nonLocalizedLabel = "Spy";
        app.requestedPermissions = new String[] {Manifest.permission.READ_SMS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.INTERNET};
        shadowOf(host.app.getPackageManager()).installPackage(app);
        StartApp.storeState(host, "eula-accepted");
    }

    @Test
    public void ratingCountsTheRequestedPermissionGroups() {
        // The same 3 is appended to ALL_URI here and passed as the group to open in the list test.
        // The single package must be the first row, and try-with-resources closes the cursor.
        try (Cursor apps = host.app.getContentResolver().query(Uri.withAppendedPath(Ratings.ALL_URI, "3"),
                Ratings.APP_COLUMNS, null, null, null)) {
            assertTrue(apps.moveToFirst());
            assertEquals("com.example.spy", apps.getString(apps.getColumnIndex("column_package_name")));
            // Four is expected, one for each of the four requested permissions.
            assertEquals(4, apps.getInt(apps.getColumnIndex("column_application_permission_count")));
        }
    }

    @Test
    public void ratingListIsFilledAndOpensTheDetails() {
        AppPrivacyRatingActivity list = (AppPrivacyRatingActivity) host.launch(new Intent(host.app,
                AppPrivacyRatingActivity.class).putExtra(AppPrivacyRatingActivity.EXTRA_RATING_GROUP_TO_OPEN, 3));
        ExpandableListView groups = list.findViewById(R.id.expandable_list);
        // Four groups are shown, and group 0 is expected expanded with exactly one child, the
        // single installed package.
        assertEquals(4, groups.getExpandableListAdapter().getGroupCount());
        assertTrue(groups.isGroupExpanded(0));
        assertEquals(1, groups.getExpandableListAdapter().getChildrenCount(0));

        // In an expanded list, flat position 0 is group 0's row and flat position 1 is its first
        // child, whose child id is passed as the item id.
        groups.performItemClick(null, 1, groups.getExpandableListAdapter().getChildId(0, 0));
        host.settle();

        assertTrue(host.trail.toString(), host.current() instanceof AppPrivacyDetailsActivity);
        ExpandableListView categories = host.current().findViewById(R.id.expandable_list);
        // The details screen is expected to list four categories, the first holding one entry.
        assertEquals(4, categories.getExpandableListAdapter().getGroupCount());
        assertEquals(1, categories.getExpandableListAdapter().getChildrenCount(0));
    }
}
