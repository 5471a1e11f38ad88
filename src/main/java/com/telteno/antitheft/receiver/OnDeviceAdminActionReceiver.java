/*
 * Forwards device password changes from the device admin callback to the anti-theft password
 * tracker.
 */
package com.telteno.antitheft.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import app.scan.AntiTheftManager;

/**
 * The app's device administrator. A changed device password reaches the password state tracker,
 * whose listeners hear when the device lost its password.
 */
public class OnDeviceAdminActionReceiver extends DeviceAdminReceiver {

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        // Every change makes the same call with true; nothing about the change itself is passed
        // on.
        AntiTheftManager.getInstance().getDeviceAdminHelper().updateState(true);
    }
}
