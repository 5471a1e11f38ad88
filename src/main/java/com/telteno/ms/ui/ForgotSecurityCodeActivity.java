/*
 * Lets a user who forgot the security code request a reset from the server, then closes the
 * screen. A RetainWrapper keeps the client-check result code and the running ResetRequester across
 * configuration changes. onCreate() reattaches a fresh listener, while
 * onRetainCustomNonConfigurationInstance() and onDestroy() detach it. ResetRequester runs the
 * network call on its own thread and reports back through its Handler, so the listener runs on the
 * thread that created the requester. The listener shows a progress dialog while running, finishes
 * on success and shows the update error dialog on failure.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.R;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.ForgotSecurityCodeDialog;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

import app.scan.AntiTheftManager;
import app.scan.ConfigStore;
import app.scan.PasswordStateTracker;
import app.scan.RequestQueue;
import app.scan.ScreenLockManager;
import app.scan.UpdateAction;
import app.scan.UpstreamClient;

/**
 * This screen first starts UpdateHelperActivity to check the client state. On success it offers
 * the forgot-code dialog, and a positive answer starts a ResetRequester whose state comes back
 * through resetListener. The retained state comes from getLastCustomNonConfigurationInstance() and is handed back from
 * onRetainCustomNonConfigurationInstance().
 */
public class ForgotSecurityCodeActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener {
  /**
   * Created in each onCreate() and attached to the retained requester, so callbacks reach the
   * current activity instance and not one destroyed by a configuration change.
   */
  private ResetRequestListenerImpl resetListener;
  class ResetRequestListenerImpl implements ResetRequester.ResetRequesterListener {
    private ForgotSecurityCodeActivity activity = ForgotSecurityCodeActivity.this;
    /**
     * ResetRequesterListener interface method
     * @param state Reset request state as defined in
     *   ResetRequester. Possible states: IDLE, RUNNING, SUCCESS, FAILED.
     */
    @Override
    public final void onResetResult(int state) {
      if (state == ResetRequester.RUNNING) {
        activity.showDialog(PROGRESS_DIALOG);
      } else if (state == ResetRequester.SUCCESS) {
        // On success the progress dialog is dismissed and the password state is refreshed. The
        // toast and the scheduled lock happen only when a password is set, and the activity
        // finishes in every case.
        AppDialog.dismiss(PROGRESS_DIALOG, activity);
        PasswordStateTracker passwordStateTracker =
            AntiTheftManager.getInstance().getDeviceAdminHelper();
        passwordStateTracker.updateState(false);
        if (passwordStateTracker.isPasswordSet()) {
          Toast.makeText(activity, R.string.toast_reset_successful,
              Toast.LENGTH_LONG).show();
          ScreenLockManager.getInstance().scheduleLock();
        }
        activity.finish();
      } else if (state == ResetRequester.FAILED) {
        // The failure code is stored, so resolveDialog() builds the error dialog from it.
        activity.retained.resultCode = -25;
        activity.showDialog(UPDATE_DIALOG);
      }
    }
  }
  /**
   * State that outlives a configuration change. resultCode comes from the client-state check in
   * onActivityResult(); requester is non-null only after the user accepted the forgot dialog.
   */
  class RetainWrapper {
    ResetRequester requester;
    int resultCode;
  }

  private RetainWrapper retained;
  private static final String FORGOT_DIALOG = "forgot_sec_code_dlg";
  private static final String UPDATE_DIALOG = "update_client_error_dlg";
  private static final String PROGRESS_DIALOG = "reset_progress_dlg";
  /**
   * Extra keys set on the intent that starts UpdateHelperActivity.
   */
  private static final String CHECK_VERSION = "updatehelper.update_info_check";
  private static final String DIALOG_CODE = "updatehelper.starting_dialog_code";
  private static final int REQUEST_CODE_CLIENT_STATE = 900;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    resetListener = this.new ResetRequestListenerImpl();
    // Null on a fresh start. Non-null after a configuration change, in which case the client check
    // is not repeated.
    retained = (RetainWrapper) getLastCustomNonConfigurationInstance();

    if (retained == null) {
      // A fresh start needs a stored email address; without one the screen finishes at once.
      if (!TextUtils.isEmpty(
          ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.EMAIL_ADDRESS))) {
        Intent intent = new Intent(this, UpdateHelperActivity.class);
        intent.putExtra(DIALOG_CODE, 5);
        intent.putExtra(CHECK_VERSION, true);
        startActivityForResult(intent, REQUEST_CODE_CLIENT_STATE);
      } else {
        finish();
      }
    } else if (retained.requester != null) {
      retained.requester.setListener(resetListener);
    }
  }

  @Override
  public void onPostResume() {
    super.onPostResume();

    if (retained == null) {
      return;
    } else if (retained.resultCode == Activity.RESULT_OK) {
      // is dialog present
      if (getSupportFragmentManager().findFragmentByTag(FORGOT_DIALOG) == null && retained.requester == null) {
        new ForgotSecurityCodeDialog().show(getSupportFragmentManager(), FORGOT_DIALOG);
      }
    } else {
      showDialog(UPDATE_DIALOG);
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // detach from listener
    if (retained != null && retained.requester != null) {
      retained.requester.setListener(null);
    }
    return retained;
  }

  @Override
  public void onDestroy() {
    // Acts only when the activity is finishing. With no retained state (no stored email, or the
    // client check never returned) a support page is opened; otherwise a broadcast is sent with
    // its extra set to true.
    if (isFinishing()) {
      if (retained == null) {
        UiHelper.openUrl(this, "https://mobile.vendor.example/support");
      } else {
        final String cmd = "telteno.CustomBroadcastIntent.password_verification_fail";
        final String key = "com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED";
        Intent errorIntent = new Intent(cmd);
        errorIntent.putExtra(key, true);
        this.sendBroadcast(errorIntent);
      }
    }
    // detach from listener
    if (retained != null && retained.requester != null) {
      retained.requester.setListener(null);
    }
    super.onDestroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A successful check still ends the screen when the client state read from the update
    // information is empty. A failed check is kept, so onPostResume(), which runs after this,
    // shows the error dialog.
    if (requestCode == REQUEST_CODE_CLIENT_STATE) {
      if (resultCode == Activity.RESULT_OK) {
          FsmsUpdateInformation updateInfo = FsmsUpdateInformation.getInstance(this);
          String clientState = updateInfo.getInfoXmlValue(32);
          if (TextUtils.isEmpty(clientState)) {
            finish();
          } else {
            retained = new RetainWrapper();
            retained.resultCode = resultCode;
          }
      } else {
        retained = new RetainWrapper();
        retained.resultCode = resultCode;
      }
    }
  }

  @Override
  protected final String resolveDialog(String id) {
    if (UPDATE_DIALOG.equals(id)) {
      return UiHelper.createErrorDialog(retained.resultCode, this, this, UPDATE_DIALOG);
    } else if (PROGRESS_DIALOG.equals(id)) {
      return AppDialog.showDialog(8, null, PROGRESS_DIALOG, this, this);
    }
    return null;
  }

  @Override
  public final void onDialogDismissed(int code, String ident) {
    super.onDialogDismissed(code, ident);
    // Closing the update error dialog ends the screen.
    if (UPDATE_DIALOG.equals(ident)) {
      finish();
    }
  }

  @Override
  public final void onDialogResult(String ident, int button, Bundle extras) {
    // A positive answer creates and starts the requester before the listener is attached.
    // setListener() then posts the current state, normally RUNNING, which shows the progress
    // dialog.
    if (FORGOT_DIALOG.equals(ident)) {
      if (button == DialogInterface.BUTTON_POSITIVE) {
        retained.requester = new ResetRequester();
        retained.requester.request();
        // attach listener
        retained.requester.setListener(resetListener);
      } else {
        finish();
      }
    }
  }

  @Override
  public final String getScreenName() {
    return "forgot_security_code_activity";
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Reset password requester
  // ///////////////////////////////////////////////////////////////////////////
  static class ResetRequester implements Handler.Callback {
    /**
     * request() moves the state from IDLE to RUNNING, and the worker's message then sets SUCCESS
     * or FAILED.
     */
    public static final int IDLE = 0;
    public static final int RUNNING = 1;
    public static final int SUCCESS = 2;
    public static final int FAILED = 3;
    /**
     * Internal message that delivers the current state to the listener; it is not itself a state.
     */
    private static final int ON_RESET_RESULT = 10;

    public interface ResetRequesterListener {
      void onResetResult(int state);
    }

    volatile int state;
    final Handler handler;
    private ResetRequesterListener listener;

    public ResetRequester() {
      this.state = IDLE;
      // The Handler is bound to the looper of the creating thread, so handleMessage() and the
      // listener callbacks run there; that thread must have a looper.
      this.handler = new Handler(this);
    }

    /**
     * Sets listener of the reset requester and posts the current state to it.
     *
     * @param listener Listener get callback about successful/failed password reset
     */
    final synchronized void setListener(final ResetRequesterListener listener) {
      this.listener = listener;
      this.handler.sendEmptyMessage(ON_RESET_RESULT);
    }

    /**
     * Any call after the first does nothing, so one requester sends at most one reset request.
     */
    final synchronized void request() {
      if(this.state != IDLE) {
        return;
      }
      this.state = RUNNING;
      // The worker thread sends the stored key and version string. It posts SUCCESS when a stream
      // opens, and FAILED when the stream is null or any exception is thrown. The stream is only
      // closed, never read.
      new Thread() {
        @Override
        public void run() {
          Context context = MobileSecurityApplication.getInstance();
          Closeable stream = null;
          try {
            UpstreamClient upstreamClient = new UpstreamClient(context);
            URL resetURL =
                new URL(upstreamClient.configStore.getBaseUrl(UpdateAction.mmtAntitheftReset));
            RequestQueue requestQueue = upstreamClient.requestQueue;
            ConfigStore configStore = upstreamClient.configStore;
            Hashtable<String,String> requestData = new Hashtable<>();

            FsmsUpdateInformation updateInfo = FsmsUpdateInformation.getInstance(configStore.context);
            requestData.put("KEY", updateInfo.getSettingValue13());
            requestData.put("AVS_ID_CODE", updateInfo.getVersionString());

            stream = upstreamClient.openStream(requestQueue.createRequest(resetURL, requestData));
            handler.sendEmptyMessage(stream != null ? SUCCESS : FAILED);
          } catch (Exception e) {
            handler.sendEmptyMessage(FAILED);
          } finally {
            if (stream != null) {
              try {
                stream.close();
              } catch (IOException ioe) {
                ioe.getMessage();
              }
            }
          }
        }
      }.start();
    }

    @Override
    public boolean handleMessage(Message msg) {
      // Results from the worker become the state and are then re-posted as ON_RESET_RESULT, so
      // delivery shares one path with setListener().
      if (msg.what == SUCCESS || msg.what == FAILED) {
        this.state = msg.what;
        this.handler.sendEmptyMessage(ON_RESET_RESULT);
        return true;
      }
      if (msg.what == ON_RESET_RESULT) {
        // Synchronized with setListener(), so the listener cannot be swapped while this callback
        // reads it.
        synchronized (this) {
          if (this.listener != null) {
            this.listener.onResetResult(this.state);
          }
        }
      }
      return false;
    }
  }
}
