/*
 * onResume runs again each time the user comes back from a system screen, so it works as a loop.
 * It checks device admin first and then, for type 3 only, the accessibility service, and each flag
 * lets its step be requested just once. For example, with type 3 and admin already on, the first
 * resume opens the accessibility settings. A second resume with the service still off cancels.
 */
package com.telteno.ms.ui;

import android.app.Activity;

import com.telteno.ms.accessibility.FsAccessibility;

import app.scan.DeviceAdminHelper;

/**
 * The setting-up step that a feature needing device rights starts for a result: it asks for device
 * administrator rights and, for wizard.extra_type 3 (a child's device under parental control),
 * for the accessibility service, and returns RESULT_OK once they are on. Coming back from a step
 * without turning it on ends it with RESULT_CANCELED.
 */
public class AntiTheftSettingUpActivity extends Activity {
    private static final int REQUEST_DEVICE_ADMIN = 1;

    private boolean adminAsked;
    private boolean accessibilityAsked;

    @Override
    protected void onResume() {
        super.onResume();
        // A missing extra reads as 0, which needs device admin only.
        int type = getIntent().getIntExtra("wizard.extra_type", 0);
        DeviceAdminHelper adminHelper = DeviceAdminHelper.getInstance();
        if (!adminHelper.isAdminEnabled()) {
            if (adminAsked) {
                finishWith(RESULT_CANCELED);
            } else {
                adminAsked = true;
                adminHelper.requestAdminActivation(this, REQUEST_DEVICE_ADMIN, true, type);
            }
        } else if (type == 3 && !FsAccessibility.isServiceEnabled(this)) {
            if (accessibilityAsked) {
                finishWith(RESULT_CANCELED);
            } else {
                accessibilityAsked = true;
                // The accessibility service brings this activity back once it is on.
                FsAccessibility.openAccessibilitySettings(this, null);
            }
        } else {
            finishWith(RESULT_OK);
        }
    }

    /**
     * The result is set before finishing, so the caller's onActivityResult sees it.
     */
    private void finishWith(int resultCode) {
        setResult(resultCode);
        finish();
    }
}
