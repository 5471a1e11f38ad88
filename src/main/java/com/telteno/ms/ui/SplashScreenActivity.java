package com.telteno.ms.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackableActivity;

import app.scan.ActivationState;
import app.scan.SubscriptionManager;

/**
 * Activity class responsible of showing splash screen to the user.
 * Waits for the application initialization result and the splash timer, then either launches the EULA screen
 * or shows a fatal initialization error dialog.
 */
public class SplashScreenActivity extends TrackableActivity implements
        MobileSecurityApplication.IApplicationInitObserver,
        AppDialog.IDialogListener,
        Handler.Callback,
        View.OnClickListener
{

    /**
     * The timer and the init result can arrive in either order. Both flags must be true before
     * handleMessage acts, so whichever message comes second makes the decision.
     */
    private Handler     handler;
    private MobileSecurityApplication app;

    private boolean     splashTimerDone;
    private boolean     initReady;

    private int         initResult;
    private Object      initResultData;

    /**
     * This is set once a successful init has dismissed the error dialog and launched the EULA.
     * After that, a dialog result no longer triggers a shutdown.
     */
    private boolean     fatalErrorShown;

    private static final int SPLASH_TIMER_DONE = 1;
    private static final int APP_INIT_DONE = 2;
    private static final int SHOW_FATAL_DIALOG = 3;
    private static final int LAUNCH_EULA = 4;

    public SplashScreenActivity()
    {
        initResult = 0;
        initResultData = null;
        splashTimerDone = false;
        initReady = false;
        fatalErrorShown = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(( R.layout.splashscreen));
        UiHelper.lockOrientationForTablet(this);
        handler = new Handler(this);
        app = (MobileSecurityApplication) getApplication();
        // When the application has already initialized without error and the service state is
        // known, the minimum splash time is skipped.
        final boolean inAppEula = app.isInitialized() && !app.hasInitError();
        final boolean isReabind = inAppEula && SubscriptionManager.getInstance().updateInformation.getServiceState() != ServiceState.Undefined;
        final boolean skipDelay = isReabind;
        if (!skipDelay) {
            // Keep the splash screen visible for a minimum time
            handler.sendEmptyMessageDelayed(SPLASH_TIMER_DONE, 3000);
            View viewGroup = findViewById(R.id.progressContainer);
            View retryButton = findViewById(R.id.retryBtn);
            View statusText = findViewById(R.id.progressText);
            UiHelper.formatItemView(this, retryButton, statusText, false);
            viewGroup.setVisibility(View.GONE);
            retryButton.setOnClickListener(this);
        }
        else {
            // This is an optional extra delay in milliseconds. If it is zero or missing, the EULA
            // is launched straight away.
            final int intentDelay = getIntent().getIntExtra("splashscreen.startup.delay.skip.splash", 0);
            if (intentDelay > 0) {
                handler.sendEmptyMessageDelayed(LAUNCH_EULA, intentDelay);
            }
            else{
                launchEula();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register for initialization results
        app.addInitObserver(this);
    }

    @Override
    public void onPause() {
        app.removeInitObserver(this);
        // Pending messages are dropped only when finishing. A pause alone keeps the queued timer
        // and init messages.
        if (isFinishing()) {
            handler.removeMessages(APP_INIT_DONE);
            handler.removeMessages(SPLASH_TIMER_DONE);
            handler.removeMessages(LAUNCH_EULA);
        }
        super.onPause();
    }

    @Override
    public final String getScreenName() {
        return "splash_screen_activity";
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.retryBtn) {
            // Retry replaces the pending delayed timer with an immediate one. Initialization still
            // has to report before anything happens.
            handler.removeMessages(SPLASH_TIMER_DONE);
            handler.sendEmptyMessage(SPLASH_TIMER_DONE);
        }
    }

    /**
     * The result is passed through the handler so that it is combined with the timer state in the
     * same place as every other message.
     */
    @Override
    public final void onInitFinished(int result, Object attachment) {
        // step1. Stop listening for init results.
        app.removeInitObserver(this);
        // step2. Save results.
        initResult = result;
        initResultData = attachment;
        // step3. Notify that initialization is done.
        handler.sendEmptyMessage(APP_INIT_DONE);
    }


    @Override
    public final void onDialogDismissed(int which, String dialogTag) {
        if ("UninstallPreviousVersion".equals(dialogTag)) {
            // Button 2 asks the settings provider to uninstall and then terminates the app. Any
            // other choice shuts down and finishes.
            if (which == 2) {
                //Do uninstall
                //Following code is implemented so that the uninstallation process initiates when user select OK.
                ContentValues values = new ContentValues();
                values.put("fsms.action.uninstall.request", true);
                try {
                    this.getContentResolver().insert(Uri.parse("content://com.telteno.ms.dc.ms.settings.applicationinfoprovider/info"), values);
                }
                catch(Exception ex) {
                    // In some case application info provider is not available, then don't launch eula but finish application
                    handler.sendEmptyMessage(SHOW_FATAL_DIALOG);
                }
                // This runs even when the insert failed, after the shutdown message was queued.
                app.terminate();
            }
            else {
                handler.sendEmptyMessage(SHOW_FATAL_DIALOG);
            }
        }
        else {
            // Fatal init error dialog has been closed by the user, finish the application
            if (!fatalErrorShown) {
                handler.sendEmptyMessage(SHOW_FATAL_DIALOG);
            }
        }
    }

    @Override
    public final void onDialogCancelled(int which, String dialogTag) {
    }

    @Override
    public boolean handleMessage(Message msg) {

        // SPLASH_TIMER_DONE and APP_INIT_DONE only set flags and then fall through to the combined
        // check. The other two messages act and return.
        if (msg.what == SPLASH_TIMER_DONE) {
            // Splash timer has elapsed
            splashTimerDone = true;
        }
        else if (msg.what == APP_INIT_DONE) {
            // Initialization result has been received
            initReady = true;
        }
        else if (msg.what == SHOW_FATAL_DIALOG) {
            app.shutdown();
            finish();
            return true;
        }
        else if (msg.what == LAUNCH_EULA) {
            launchEula();
            // return immediately, otherwise code hits next if statement
            return true;
        }

        if (splashTimerDone && initReady) {
            // Negative results are fatal. Known codes pick a specific dialog, and any other
            // negative value uses dialog 105.
            if (initResult < 0) {
                // Show fatal application init error message to user
                Bundle dialogBundle = new Bundle();
                int dialogId = 105;
                // Prompts for fatal error, which means application have to be closed totally
                if (initResult == -100) {
                    dialogId = 101;
                } else if (initResult == -3) {
                    dialogId = 102;
                } else if (initResult == -2) {
                    dialogId = 103;
                } else if (initResult == -101) {
                    // For this code the attachment must be a CharSequence array with at least two
                    // entries. Its second entry fills param1.
                    dialogBundle.putCharSequence("param1", ((CharSequence[])initResultData)[1]);
                    dialogId = 104;
                }
                AppDialog.showDialog(dialogId, dialogBundle, "FatalInitError", this, this);
            }
            else {
                // This is set before dismissing, so that a result reported by the dismissed dialog
                // does not send SHOW_FATAL_DIALOG.
                fatalErrorShown = true;
                // Initialization done and no prompt has to be shown to user.
                // Silently hide potentially triggered error dialog
                AppDialog.dismiss("FatalInitError", this);
                // Launch EULA and finish current activity
                launchEula();
            }
        }
        // Checked and handled
        return true;
    }


    private void launchEula() {
        // This prevents a second launch, for example when LAUNCH_EULA arrives after launchEula has
        // already called finish().
        if (isFinishing()) {
            // Activity is already closing
            return;
        }
        Intent intent = new Intent();
        ActivationState.getInstance();
        intent.setClass(getApplicationContext(), EulaActivity.class);
        startActivity(intent);
        finish();
    }
}
