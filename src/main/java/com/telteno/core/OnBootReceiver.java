/*
 * Runs once the device finishes booting and restores state that does not survive a restart. It
 * clears browser history, re-registers the user-present receiver when the anti-theft lock command
 * is set and allowed, and shows notifications for a stored infection status or a new EULA.
 */
package com.telteno.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import app.scan.ActivationState;
import app.scan.AntiTheftManager;
import app.scan.AntiTheftSettings;
import app.scan.EulaVersionManager;
import app.scan.FeatureFlag;
import app.scan.NotificationHelper;
import app.scan.ProtectionManager;
import app.scan.SecureStorage;
import app.scan.UserPresentReceiver;

/**
 * This Broadcast receiver will be called when phone is boot completed.
 * This will be used for resetting some values/ showing some info notifications
 */
public class OnBootReceiver  extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        ProtectionManager.getInstance();
        ProtectionManager.resetBrowserHistory();
        SecureStorage settings = ApplicationSettings.isBatchEditing();

        AntiTheftManager antiTheftManager = AntiTheftManager.getInstance();
        AntiTheftSettings antiTheftSettings = antiTheftManager.getSettings();

        boolean isLockCommandAllowedAndSet = false;
        // The lock receiver is needed only when the lock command is in the saved command set and
        // the manager still allows it; both checks must hold.
        if (antiTheftSettings.endBatchEdit().contains(AntiTheftSettings.Command.COMMAND_LOCK)
                && antiTheftManager.isCommandAllowed(AntiTheftSettings.Command.COMMAND_LOCK)) {
            isLockCommandAllowedAndSet = true;
        }

        if (isLockCommandAllowedAndSet) {
            // register intent receiver for the lock functionality
            MobileSecurityApplication security = MobileSecurityApplication.getInstance();
            // The receiver is registered against the application instance, not this broadcast's
            // context.
            UserPresentReceiver.register(security);
        }

        // The infection notification appears only when the anti-virus feature is active and the
        // stored infection flag is true.
        if (FeatureFlag.ANTI_VIRUS.isActive(context) &&
                settings.getBoolean(ApplicationSettings.Key.INFECTION_STATUS)) {
            NotificationHelper notificationHelper = new NotificationHelper(context);
            notificationHelper.showNotification(-5, new Object[0]);
        }

        settings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_REMOTE_APP_CONTROL).booleanValue();
        ActivationState.getInstance();

        // The EULA notice is checked on its own, so it can appear together with the infection
        // notification.
        if (EulaVersionManager.hasNewEula()) {
            NotificationHelper notificationHelper = new NotificationHelper(context);
            notificationHelper.showNotification(-51, new Object[0]);
        }
    }
}
