/*
 * Chooses and shows one dialog from the launching intent's extras, then routes each dialog's
 * result back through onDialogResult by its fragment tag. A result either chains into the next
 * dialog and returns without finishing, or ends the activity with finish. The dialogShown flag is
 * restored as true when the activity is recreated. That keeps the first dialog from being shown
 * twice, since the fragment manager brings back a dialog that was already showing.
 */
package com.telteno.ms.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.telteno.ms.R;
import com.telteno.ms.ui.dialogs.AddMoreTimeDialog;
import com.telteno.ms.ui.dialogs.ApplicationBlockedDialog;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.BlockedByTimeUsageDialog;
import com.telteno.ms.ui.dialogs.EnterSecurityCodeDialog;

import app.scan.ProtectionManager;
import app.scan.SafeLoginLauncher;
import app.scan.SettingsStore;

/**
 * Shows why the family rules closed an app, and asks for the parent's security code before a
 * guarded screen is let through or more time is added for today.
 * <ul>
 * <li>APPLICATION_BEING_BLOCKED: ApplicationBlockedDialog for a blocked app, BlockedByTimeUsageDialog
 * when the day's time is used up; from there the parent's code leads to AddMoreTimeDialog.</li>
 * <li>EXPLOITER_BEING_BLOCKED: the code; a correct one broadcasts password_verification_success,
 * anything else password_verification_fail.</li>
 * <li>EXTRA_ADD_ADHOC_TIME_REQUESTED: the code, then AddMoreTimeDialog.</li>
 * </ul>
 */
public class PasswordVerificationActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener {
    /**
     * The blocked package; the same key is ApplicationBlockedDialog's argument.
     */
    public static final String EXTRA_BLOCKED_PACKAGE = "o8e8f b,mru8o";
    private static final String EXTRA_APPLICATION_BEING_BLOCKED = "com.telteno.activitymonitor.extra.APPLICATION_BEING_BLOCKED";
    private static final String EXTRA_EXPLOITER_BEING_BLOCKED = "com.telteno.activitymonitor.extra.EXPLOITER_BEING_BLOCKED";
    private static final String EXTRA_ADD_ADHOC_TIME_REQUESTED = "com.telteno.activitymonitor.extra.EXTRA_ADD_ADHOC_TIME_REQUESTED";

    /**
     * Fragment tags; onDialogResult uses them to tell which dialog answered.
     */
    private static final String TAG_APPLICATION_BLOCKED = "application_blocked";
    private static final String TAG_TIME_USED_UP = "time_used_up";
    private static final String TAG_SECURITY_CODE = "security_code";
    private static final String TAG_ADD_MORE_TIME = "add_more_time";

    /**
     * True once the first dialog has been shown, and whenever saved state exists.
     */
    private boolean dialogShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the open dialog itself, so showing
        // another one would stack a second copy.
        dialogShown = savedInstanceState != null;
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // onPostResume runs on every resume; this flag limits the work to the first one.
        if (dialogShown) {
            return;
        }
        dialogShown = true;
        Intent intent = getIntent();
        if (intent.getBooleanExtra(EXTRA_APPLICATION_BEING_BLOCKED, false)) {
            SettingsStore rules = ProtectionManager.getInstance().getEngine();
            // Only a BlockAlways policy counts as blocked; any other result means the day's time
            // has run out.
            if (rules.getAppPolicy(intent.getStringExtra(EXTRA_BLOCKED_PACKAGE), null) == SettingsStore.AppPolicy.BlockAlways) {
                show(ApplicationBlockedDialog.newInstance(intent.getExtras()), TAG_APPLICATION_BLOCKED);
            } else {
                show(new BlockedByTimeUsageDialog(), TAG_TIME_USED_UP);
            }
        } else if (intent.getBooleanExtra(EXTRA_EXPLOITER_BEING_BLOCKED, false)
                || intent.getBooleanExtra(EXTRA_ADD_ADHOC_TIME_REQUESTED, false)) {
            // Both cases ask for the code; onDialogResult tells them apart by the exploiter extra.
            show(new EnterSecurityCodeDialog(), TAG_SECURITY_CODE);
        } else {
            // An intent with none of the three extras has nothing to show.
            finish();
        }
    }

    private void show(BaseDialog dialog, String tag) {
        FragmentManager manager = getSupportFragmentManager();
        dialog.show(manager, tag);
    }

    @Override
    public final void onDialogResult(String tag, int resultCode, Bundle data) {
        // Read on every result, since the security code dialog answers for both the exploiter flow
        // and the add-time flow.
        boolean exploiter = getIntent().getBooleanExtra(EXTRA_EXPLOITER_BEING_BLOCKED, false);
        if (TAG_APPLICATION_BLOCKED.equals(tag) && resultCode == Activity.RESULT_OK) {
            // The activity still finishes at the end, once the login flow has been started.
            SafeLoginLauncher.startLoginFlow(this);
        } else if (TAG_TIME_USED_UP.equals(tag) && resultCode == Activity.RESULT_OK) {
            // Returns without finishing, so the activity stays open under the code dialog.
            show(new EnterSecurityCodeDialog(), TAG_SECURITY_CODE);
            return;
        } else if (TAG_SECURITY_CODE.equals(tag)) {
            // Counts as correct only when the dialog answered OK and its data says so; any other
            // answer, such as a cancel, counts as not correct.
            boolean correct = resultCode == Activity.RESULT_OK && data != null
                    && data.getBoolean("enter_security_code_dlg_is_code_correct");
            // For example, OK with the flag false shows the toast, while BUTTON_NEUTRAL, the third
            // dialog button, opens the forgot-code screen instead.
            if (resultCode == Activity.RESULT_OK && !correct) {
                Toast.makeText(this, R.string.incorrect_activation_code, Toast.LENGTH_SHORT).show();
            } else if (resultCode == DialogInterface.BUTTON_NEUTRAL) {
                startActivity(new Intent(this, ForgotSecurityCodeActivity.class));
            }
            // The exploiter flow always answers with a broadcast, success or fail, and then
            // finishes.
            if (exploiter) {
                Intent result = new Intent(correct ? "telteno.CustomBroadcastIntent.password_verification_success"
                        : "telteno.CustomBroadcastIntent.password_verification_fail");
                // setPackage limits delivery to receivers in this app.
                result.setPackage(getPackageName());
                result.putExtra(EXTRA_EXPLOITER_BEING_BLOCKED, true);
                sendBroadcast(result);
            } else if (correct) {
                // A correct code outside the exploiter flow opens the time dialog. Its result,
                // under TAG_ADD_MORE_TIME, matches no branch above and so finishes.
                show(new AddMoreTimeDialog(), TAG_ADD_MORE_TIME);
                return;
            }
        }
        // Reached by every result that does not chain to another dialog.
        finish();
    }

    @Override
    protected final String resolveDialog(String dialogName) {
        return null;
    }

    @Override
    public final String getScreenName() {
        return "password_verification_activity";
    }
}
