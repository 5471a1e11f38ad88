/*
 * Runs the loginless activation. Unless told to skip, it shows the loading panel and starts the
 * SMS retriever, whose callbacks come back to onCodeReceived or onFailure. A received code is
 * stored in the settings and leads to the welcome screen. A failure swaps the progress view for
 * the error panel and the retry button, and a click on that button starts the wait again.
 * onDestroy unregisters the retriever's receiver.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.ui.safelogin.SafeLoginActivity;

import app.scan.SmsCallback;
import app.scan.SmsRetrieverStarter;

/**
 * Activation without signing in: waits for the SMS that carries the activation code, stores the
 * code and goes on to the welcome screen. When no SMS can be waited for, or the extra
 * "extra_loginless_sms_skip_waiting" says not to wait, the safe login opens instead; a failed
 * wait shows the error panel with a retry.
 */
public class LoginlessSmsWaitingActivity extends TrackableActivity implements SmsCallback, View.OnClickListener {
    /**
     * Null on the skip path, where onCreate returns before creating it.
     */
    private SmsRetrieverStarter smsRetriever;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView, so the skip path never inflates the layout.
        if (getIntent().getBooleanExtra("extra_loginless_sms_skip_waiting", false)) {
            openSafeLogin();
            return;
        }
        UiHelper.lockOrientationForTablet(this);
        setContentView(R.layout.activity_login);
        findViewById(R.id.try_again_button).setOnClickListener(this);
        smsRetriever = new SmsRetrieverStarter(getApplicationContext(), this);
        startWaiting();
    }

    private void startWaiting() {
        // Resets the panels to the loading state first, so a retry hides the error panel before
        // the new wait starts.
        onReady();
        smsRetriever.startSmsRetriever();
    }

    @Override
    public void onReady() {
        findViewById(R.id.scroll_view).setVisibility(View.GONE);
        findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
        findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
        findViewById(R.id.error_view).setVisibility(View.GONE);
        findViewById(R.id.try_again_button).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // try again
        startWaiting();
    }

    @Override
    public void onCodeReceived(String code) {
        ApplicationSettings.isBatchEditing().putString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE, code);
        startActivity(new Intent(getApplicationContext(), WelcomeScreenActivity.class));
        // finish removes this screen, so Back from the welcome screen does not return to the wait.
        finish();
    }

    @Override
    public void onFailure() {
        // A failure that arrives after the activity began finishing is ignored, so the views of a
        // closing screen are left alone.
        if (isFinishing()) {
            return;
        }
        findViewById(R.id.progress_view).setVisibility(View.GONE);
        findViewById(R.id.error_view).setVisibility(View.VISIBLE);
        findViewById(R.id.try_again_button).setVisibility(View.VISIBLE);
    }

    private void openSafeLogin() {
        Intent intent = new Intent(getApplicationContext(), SafeLoginActivity.class);
        intent.putExtra("safe.create.account", false);
        intent.putExtra("safe.start.main.on.back", false);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDestroy() {
        // Both checks are needed: the skip path never creates smsRetriever, and its receiver field
        // may still be null.
        if (smsRetriever != null && smsRetriever.smsReceiver != null) {
            getApplicationContext().unregisterReceiver(smsRetriever.smsReceiver);
        }
        super.onDestroy();
    }

    @Override
    public final String getScreenName() {
        return "loginless_sms_waiting_activity";
    }
}
