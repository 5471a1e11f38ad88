/*
 * Runs one system permission request for a category and turns the answer into a single activity
 * result for the caller. onCreate looks up the category by the ordinal in the extra. It finishes
 * at once with RESULT_OK when nothing is missing, and otherwise requests the missing set.
 * onRequestPermissionsResult folds the grant array into one result code and finishes.
 */
package com.telteno.ms.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.telteno.ms.engine.RuntimePermissionCategory;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackableActivity;

import java.util.List;
/**
 * Asks for the missing permissions of the category named by the "permission_query_category"
 * extra (an ordinal) and returns RESULT_OK when all are granted, 2 when the user went on without
 * some of them, and RESULT_CANCELED when the request was interrupted. A refused location
 * permission is remembered as skipped, which turns the locate command off.
 */
public class RuntimePermissionsActivity extends TrackableActivity {
    private static final int REQUEST_PERMISSIONS = 1;
    static final int RESULT_PARTIALLY_GRANTED = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity waits for the result of the request already made.
        if (savedInstanceState != null) {
            return;
        }
        // Without the extra, the STARTUP category is used.
        RuntimePermissionCategory category = RuntimePermissionCategory.values()[
                getIntent().getIntExtra("permission_query_category", RuntimePermissionCategory.STARTUP.ordinal())];
        List<String> missing = category.getMissingPermissions(this);
        if (missing.isEmpty()) {
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }
        requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        // An empty grant array means the request was interrupted, giving RESULT_CANCELED.
        // Otherwise the result starts at RESULT_OK and drops to 2 on any refusal. Example: grants
        // [granted, denied] give 2.
        int result = grantResults.length == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                result = RESULT_PARTIALLY_GRANTED;
                // Either location permission being refused sets the skipped flag. This screen only
                // ever sets the flag and never clears it.
                if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)
                        || permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ApplicationSettings.isBatchEditing().putBoolean(ApplicationSettings.Key.LOCATION_PERMISSION_SKIPPED, true);
                }
            }
        }
        setResult(result);
        finish();
    }

    @Override
    public final String getScreenName() {
        return "runtime_permissions_activity";
    }
}
