/*
 * Tells the user that background activity is restricted, or that it no longer is, and offers a way
 * to the system settings or a way to close. The button clicks only post codes to this activity's
 * own Handler. handleMessage then opens the chosen settings screen, removes this task and tells
 * the application that the warning was handled. Showing the screen and each button tap are tracked
 * under the same label. Opening the screen also cancels the warning notification.
 */
package com.telteno.ms.ui;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.tracking.TrackingHelper;

import app.scan.NotificationHelper;
import app.scan.PlatformUtils;

@TargetApi(Build.VERSION_CODES.P)
public class BackgroundRestrictionWarningActivity extends TrackableActivity implements Handler.Callback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.background_restriction_warning_activity);
        UiHelper.lockOrientationForTablet(this);

        app = (MobileSecurityApplication) getApplication();
        handler = new Handler(this);
        powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        packageName = getPackageName();

        TextView backgroundRestrictionWarning = findViewById(R.id.background_restriction_warning);
        Button openSettingsButton = findViewById(R.id.settings);
        Button closeButton = findViewById(R.id.close);
        String trackingLabel;

        // The SDK check comes first, so the restriction query runs only on P and later. On older
        // devices the no-longer-restricted text is shown.
        boolean restricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && PlatformUtils.isBackgroundRestricted((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).booleanValue();
        if (restricted) {
            trackingLabel = "background_restricted";
            backgroundRestrictionWarning.setText(getString(R.string.get_more_accurate_pro_recommendation_message, "Mobile Security"));
            openSettingsButton.setText(R.string.go_to_settings);
        } else {
            trackingLabel = "background_restricted_no_more";
            backgroundRestrictionWarning.setText(getString(R.string.get_less_accurate_pro_recommendation_message, "Mobile Security"));
            openSettingsButton.setText(R.string.go_to_settings);
        }

        // Records that the screen was shown. The button handlers record the same label with a
        // settings or close action.
        TrackingHelper.getInstance().trackEvent(82, trackingLabel, null);
        openSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackingHelper.getInstance().trackEvent(82, trackingLabel, "settings");
                // The work happens later, in handleMessage on the main thread, rather than inside
                // the click callback.
                handler.sendEmptyMessage(WARNING_HANDLED_MUST_TO_SETTINGS);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackingHelper.getInstance().trackEvent(82, trackingLabel, "close");
                handler.sendEmptyMessage(WARNING_HANDLED_MUST_OTHER);
            }
        });

        // Remove the warning notification
        new NotificationHelper(app).notificationManager.cancel(-52);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case WARNING_HANDLED_MUST_TO_SETTINGS:
            // Opens this app's details page in system settings. NEW_TASK is needed because this
            // task is removed right after.
            final Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            settingsIntent.setData(Uri.fromParts("package", this.packageName, null));
            startActivity(settingsIntent);
            // finishAndRemoveTask also drops the screen from recents. The application is told
            // about it after the settings screen has been started.
            finishAndRemoveTask();
            app.onWarningHandled();
            return true;
        case WARNING_HANDLED_MUST_OTHER:
            finishAndRemoveTask();
            app.onWarningHandled();
            return true;
        // Below M, or without a PowerManager, this code is not handled and false is returned. If
        // the app already ignores battery optimisations, the general list opens; otherwise the
        // system is asked to exempt this package directly.
        case WARNING_HANDLED_MUST_TO_BATTERY_OPTIMIZATIONS_SETTINGS:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (powerManager != null) {
                    Intent intent = new Intent();
                    if (powerManager.isIgnoringBatteryOptimizations(this.packageName)) {
                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    } else {
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        intent.setData(Uri.parse(new StringBuilder("package:").append(this.packageName).toString()));
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finishAndRemoveTask();
                    app.onWarningHandled();
                    return true;
                }
            }
        }
        // False reports the message as unhandled, which happens for unknown codes and for the
        // unmet battery case.
        return false;
    }

    /**
     * Message codes posted by the buttons and read in handleMessage.
     */
    private static final int WARNING_HANDLED_MUST_OTHER = 1;
    private static final int WARNING_HANDLED_MUST_TO_SETTINGS = 2;
    private static final int WARNING_HANDLED_MUST_TO_BATTERY_OPTIMIZATIONS_SETTINGS = 3;

    Handler handler;
    private MobileSecurityApplication app;
    private PowerManager powerManager;
    private String packageName;

    @Override
    public final String getScreenName() {
        return null;
    }
}
