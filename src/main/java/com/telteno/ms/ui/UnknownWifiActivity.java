/*
 * Full-screen host that shows an UnknownWifiDialog and turns its answer into an app launch and a
 * tracking event. onPostResume adds the dialog under the tag "wifi.dialog" unless one is already
 * attached. onDialogResult handles the answer and then finishes the activity.
 */
package com.telteno.ms.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.telteno.common.PackageUtility;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.UnknownWifiDialog;

public class UnknownWifiActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener {

    @Override
    protected final String resolveDialog(String onOpenTag) {
        return null;
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Looking the tag up first keeps a resumed or recreated activity from stacking a second
        // dialog over one the fragment manager restored.
        if (getSupportFragmentManager().findFragmentByTag("wifi.dialog") == null) {
            new UnknownWifiDialog().show(getSupportFragmentManager(), "wifi.dialog");
        }
    }

    @Override
    public final void onDialogResult(String dialogTag, int result, Bundle args) {
        Object[] logArgs = {dialogTag, result};
        if (dialogTag.equals("wifi.dialog")) {
            String action;
            // Positive and neutral both count as accepting; any other result is tracked as the
            // negative action without opening anything.
            if (result != DialogInterface.BUTTON_POSITIVE && result != DialogInterface.BUTTON_NEUTRAL) {
                action = "wifiwarning.action.negative";
            } else {
                // Every optional argument here evaluates to null, because TextUtils.isEmpty(null)
                // is true.
                PackageUtility.openApplication(this,
                        "com.telteno.freedome.vpn.security.privacy.android",
                        TextUtils.isEmpty(null) ? null : "",
                        TextUtils.isEmpty(null) ? null : "",
                        TextUtils.isEmpty(null) ? null : "",
                        TextUtils.isEmpty(null) ? null : "",
                        TextUtils.isEmpty(null) ? null : "");

                action = "wifiwarning.action.positive";
            }

            // Both outcomes send the same event id; only the action string tells them apart.
            TrackingHelper.getInstance().trackEvent(38, action);

        }
        // Runs for every tag, so an unexpected dialog result also closes the screen.
        finish();
    }

    @Override
    public final String getScreenName() {
        return "unknown_wifi_activity";
    }
}
