/*
 * Clears the device lock-screen password and reapplies antitheft settings, then briefly lifts the
 * keyguard and closes itself. onCreate sets up a Handler and a keyguard lock. onResume runs the
 * password reset through the device admin helper, but only when the finder flag is active. It then
 * turns remote antitheft on, clears the stored master password and may send a parental-control
 * feature message. Once the window is attached, a chain of handler messages runs START, then LOOP
 * with arg1 0, then LOOP with arg1 1, then FINISH. Each step runs on a later pass of the main
 * message queue.
 */
package com.telteno.antitheft;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;

import app.scan.AntiTheftManager;
import app.scan.AntiTheftSettings;
import app.scan.DeviceAdminHelper;
import app.scan.FeatureFlag;
import app.scan.ProtectionManager;

public class AntitheftResetActivity extends Activity implements Handler.Callback {
    /**
     * Built in onCreate with this activity as its callback, so every message is handled on the
     * main thread by handleMessage.
     */
    private Handler handler;
    /**
     * Stays null if the keyguard service or lock creation throws. MESSAGE_LOOP then finishes
     * without touching the keyguard.
     */
    private KeyguardManager.KeyguardLock keyguardLock;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(this);
        keyguardLock = null;
        // Any failure here is swallowed so the activity still goes on to the reset steps in
        // onResume.
        try {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            keyguardLock = keyguardManager.newKeyguardLock(getPackageName());
        } catch (Exception e) {
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Only proceed if finder feature is active
        if (FeatureFlag.FINDER.isActive(getApplicationContext())) {

            try {
                DeviceAdminHelper mDeviceAdminHelper = DeviceAdminHelper.getInstance();
                // 1.removes all password by setting it to None / temporarily
                // disable the password from appearing
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                    // On Android 5.0 the password is only reset when a
                    // minimum password length policy is set
                    int minimumPasswordLengthLimit = mDeviceAdminHelper.policyManager
                            .getPasswordMinimumLength(null);
                    // Passing null reads the aggregate minimum across all active admins. A value
                    // of 0 or less means no length policy is in force, so the reset is skipped on
                    // this release.
                    if (minimumPasswordLengthLimit <= 0) {
                        // no password policy applied so nothing to reset
                        // anyway, skip resetting it
                    } else {
                        // override the password policy
                        mDeviceAdminHelper.policyManager.setPasswordMinimumLength(
                                mDeviceAdminHelper.adminComponent, 0);
                        // Each complexity minimum is zeroed and the quality set to unspecified so
                        // that none of these constraints can reject the resets that follow.
                        mDeviceAdminHelper.policyManager.setPasswordMinimumLetters(
                                mDeviceAdminHelper.adminComponent, 0);
                        mDeviceAdminHelper.policyManager.setPasswordMinimumLowerCase(
                                mDeviceAdminHelper.adminComponent, 0);
                        mDeviceAdminHelper.policyManager.setPasswordMinimumNonLetter(
                                mDeviceAdminHelper.adminComponent, 0);
                        mDeviceAdminHelper.policyManager.setPasswordMinimumNumeric(
                                mDeviceAdminHelper.adminComponent, 0);
                        mDeviceAdminHelper.policyManager.setPasswordMinimumSymbols(
                                mDeviceAdminHelper.adminComponent, 0);
                        mDeviceAdminHelper.policyManager.setPasswordMinimumUpperCase(
                                mDeviceAdminHelper.adminComponent, 0);
                        mDeviceAdminHelper.policyManager.setPasswordQuality(
                                mDeviceAdminHelper.adminComponent,
                                DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);

                        // set a complicated password first
                        mDeviceAdminHelper.policyManager.resetPassword("1234567890",
                                DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);

                        // then clear up everything
                        mDeviceAdminHelper.policyManager.setPasswordMinimumLength(
                                mDeviceAdminHelper.adminComponent, 0);
                        // The length limit is zeroed again after the interim password, and only
                        // then is the final reset made.
                        mDeviceAdminHelper.policyManager.resetPassword("",
                                DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
                    }
                } else {
                    // Standard reset step by step
                    mDeviceAdminHelper.policyManager.setPasswordMinimumLength(
                            mDeviceAdminHelper.adminComponent, 0);
                    // Other releases take just these two steps. A SecurityException from any admin
                    // call lands in the catch below, and steps 2 to 4 still run.
                    mDeviceAdminHelper.policyManager.resetPassword("",
                            DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
                }

            } catch (SecurityException se) {
                // The device has no device administrator
            }

        }

        // 2. enable remote antitheft
        AntiTheftManager antitheftManager = AntiTheftManager.getInstance();
        // Runs whether or not the finder flag is active and whether or not the reset succeeded.
        antitheftManager.getSettings().putBoolean(AntiTheftSettings.Key.ENABLE_REMOTE_ANTITHEFT, true);

        // 3. clear the stored password
        FSMSPasswordUtility.setMasterPassword(null, null);

        // 4. notify Parental Control when it is active without a Safe Digi Parenting sign-in
        boolean isParentalControlSupported = getResources().getBoolean(
                FeatureFlag.PARENTAL_CONTROL.labelResId)
                || getResources().getBoolean(
                        FeatureFlag.PARENTAL_CONTROL.summaryResId);
        // Three conditions must all hold: one of two resource booleans, the feature being active,
        // and the signed-in setting being false. Only then does the feature's ordinal go to
        // ProtectionManager with false.
        if (isParentalControlSupported && FeatureFlag.PARENTAL_CONTROL.isActive(this)
                && !ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {
            ProtectionManager protectionManager = ProtectionManager.getInstance();
            protectionManager.sendFeatureMessage(FeatureFlag.PARENTAL_CONTROL.ordinal(), false);
        }
    }

    /**
     * These codes matter only inside this activity's handler and drive the start, loop and finish
     * sequence.
     */
    private static final int MESSAGE_FINISH_ACTIVITY = 5001;
    private static final int MESSAGE_LOOP = 5002;
    private static final int MESSAGE_START_ACTIVITY = 5000;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the message chain once the window exists, so the window flags in
        // MESSAGE_START_ACTIVITY have a window to apply to.
        handler.sendEmptyMessage(MESSAGE_START_ACTIVITY);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case MESSAGE_START_ACTIVITY:
            // Show over the lock screen, turn the screen on and dismiss
            // the keyguard.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            // arg1 0 selects the disable phase of MESSAGE_LOOP.
            handler.sendMessage(handler.obtainMessage(MESSAGE_LOOP, 0, 0));
            return true;
        case MESSAGE_LOOP:
            if (keyguardLock == null) {
                // cannot access keyguard so finish here
                handler.sendEmptyMessage(MESSAGE_FINISH_ACTIVITY);
                return true;
            }
            // arg1 works as a two-step phase. With 0 the keyguard is disabled and the message is
            // reposted with 1. With 1 the keyguard is re-enabled and finish follows, so the
            // keyguard stays off for one queue pass.
            if (msg.arg1 == 0) {
                // temporarily disable the keyguard
                keyguardLock.disableKeyguard();
                handler.sendMessage(handler.obtainMessage(MESSAGE_LOOP, 1, 0));
            } else {
                // re-enable the keyguard and finish
                keyguardLock.reenableKeyguard();
                handler.sendEmptyMessage(MESSAGE_FINISH_ACTIVITY);
            }
            return true;
        case MESSAGE_FINISH_ACTIVITY:
            finish();
            return true;
        // Returning false lets the Handler's own handleMessage deal with any unknown code.
        default:
            return false;
        }
    }
}
