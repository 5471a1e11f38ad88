/*
 * Base fragment for feature screens that keeps one named dialog alive across pause and recreation
 * and routes setting changes through a security check. The dialog name, the editor text and any
 * pending security-code data are saved under keys prefixed with getFeatureKey() and restored in
 * onViewCreated; onResume rebuilds the saved dialog. requestSecurityCheck posts message codes to a
 * Handler bound to this fragment: 1 opens the security-code dialog, 5 the settings-locked dialog
 * and 3 the forgot-code screen. onDialogResult turns the code dialog's answer into one of the
 * stored message codes; handleMessage here returns false for any code other than 1 and 3.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackingHelper;
import com.telteno.ms.ui.dialogs.BaseDialog;
import com.telteno.ms.ui.dialogs.EnterSecurityCodeDialog;
import com.telteno.ms.ui.dialogs.SettingsLockedDialog;

import app.scan.FeatureFlag;
import app.scan.SafeLoginLauncher;

public abstract class BaseFeatureView extends Fragment implements AppDialog.IDialogListener, Handler.Callback, TrackingHelper.ITrackableView, BaseDialog.DialogResultListener {
    /**
     * True once hideCurrentDialog has closed the tracked dialog; onResume resets it.
     */
    private boolean dialogHidden;
    protected Handler handler;
    /**
     * Message codes waiting for the security-code dialog's answer; null when no check is pending,
     * and cleared after a full result.
     */
    private SecurityCodeBehaviorData securityCodeData;
    /**
     * Text typed into the open dialog, captured in onSaveInstanceState so it survives recreation.
     */
    private String editorContent = null;
    protected String currentDialog = null;

    protected abstract String getFeatureKey();

    /**
     * Unlike hideCurrentDialog, this clears the name, so onResume will not reopen the dialog.
     */
    protected void dismissCurrentDialog() {
        if (this.currentDialog != null) {
            AppDialog.cancel(this.currentDialog, getActivity());
            AppDialog.dismiss(this.currentDialog, getActivity());
            this.currentDialog = null;
        }
    }

    /**
     * Unlike dismissCurrentDialog, this keeps currentDialog so that onResume() can show the dialog again.
     * dialogHidden stops a second cancel or dismiss of the same dialog.
     */
    protected final void hideCurrentDialog() {
        if (this.currentDialog != null && !this.dialogHidden) {
            AppDialog.cancel(this.currentDialog, getActivity());
            AppDialog.dismiss(this.currentDialog, getActivity());
            this.dialogHidden = true;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            // These keys match the ones written in onSaveInstanceState; with no saved state the
            // fields keep their defaults.
            this.currentDialog = savedInstanceState.getString(getFeatureKey() + ".current_dialog");
            this.securityCodeData = (SecurityCodeBehaviorData) savedInstanceState.getParcelable(getFeatureKey() + ".sec_code_data");
            this.editorContent = savedInstanceState.getString(getFeatureKey() + ".editor_content");
        }
        // requestSecurityCheck and onDialogResult post to this handler, so they depend on
        // onViewCreated having run first.
        this.handler = new Handler(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(getFeatureKey() + ".current_dialog", this.currentDialog);
        if (this.currentDialog != null) {
            // The editor text is read only while a dialog is tracked; otherwise the last stored
            // value, possibly null, is saved.
            this.editorContent = AppDialog.getEditorContent();
        }
        outState.putString(getFeatureKey() + ".editor_content", this.editorContent);
        outState.putParcelable(getFeatureKey() + ".sec_code_data", this.securityCodeData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset so that hideCurrentDialog can close the dialog that is about to be rebuilt.
        this.dialogHidden = false;
        if (this.currentDialog != null) {
            // isResume forces a rebuild even though the name equals currentDialog.
            updateDialog(this.currentDialog, true);
        }
        TrackingHelper.getInstance().trackEvent(5, this);
    }

    protected final void handleSettingChange(int messageID) {
        // The parental-control flag decides whether the change needs a check at all.
        requestSecurityCheck(messageID, FeatureFlag.PARENTAL_CONTROL.isActive(MobileSecurityApplication.getInstance()), "settings change");
    }

    protected final void requestSecurityCheck(int messageID, boolean isFeatureActive, String logStr) {
        // A child profile signed in to the parenting service gets the settings-locked dialog
        // instead of a code prompt, and the requested message is dropped.
        boolean isSafeUserCase = isFeatureActive && ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING) && ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.IS_SAFE_USER_PROFILE_TYPE_CHILD);
        if (isSafeUserCase) {
            if (!"base_feature_view.settings_locked_dialog".equals(this.currentDialog)) {
                this.handler.sendEmptyMessage(5);
                return;
            }
            return;
        }
        // Without the feature the change goes straight through, e.g. requestSecurityCheck(7,
        // false, null) just posts message 7.
        if (!isFeatureActive) {
            this.handler.sendEmptyMessage(messageID);
        } else if (!"base_feature_view.sec_code_dialog".equals(this.currentDialog)) {
            if (logStr == null) {
                logStr = "settings change";
            }
            // With the feature active, the message ID and log text are kept for onDialogResult and
            // message 1 opens the code prompt; nothing is posted while the code dialog is the
            // current one.
            this.securityCodeData = new SecurityCodeBehaviorData(messageID, logStr);
            this.handler.sendEmptyMessage(1);
        }
    }

    protected final void showDialog(String dialogName) {
        updateDialog(dialogName, false);
    }

    private void updateDialog(String dialogName, boolean isResume) {
        // A repeat request for the dialog already shown does nothing unless it comes from
        // onResume, so showDialog cannot stack duplicates.
        if (dialogName == null || !dialogName.equals(this.currentDialog) || isResume) {
            dismissCurrentDialog();
            this.currentDialog = createDialog(dialogName);
        }
    }

    /**
     * Handles only the unsubscribe confirmation and returns the tag UiHelper gives back; any other
     * name yields null, leaving no dialog tracked. Subclasses override this to add their own
     * dialogs.
     */
    protected String createDialog(String dialogName) {
        if (dialogName.equals("dialog_confirmation_unsubscribe_before_safe_login")) {
            return UiHelper.buildDialogFor("dialog_confirmation_unsubscribe_before_safe_login", getActivity(), this);
        }
        return null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 3) {
            startActivity(new Intent(getActivity(), ForgotSecurityCodeActivity.class));
            return true;
        } else if (msg.what == 1) {
            // The code dialog is a child fragment found by its tag, so a second message 1 while it
            // is showing adds nothing.
            Fragment existingFragment = getChildFragmentManager().findFragmentByTag("base_feature_view.sec_code_dialog");
            if (existingFragment == null) {
                new EnterSecurityCodeDialog().show(getChildFragmentManager(), "base_feature_view.sec_code_dialog");
            }
            return true;
        } else if (msg.what == 5) {
            // Same duplicate guard for the settings-locked dialog.
            Fragment existingFragment2 = getChildFragmentManager().findFragmentByTag("base_feature_view.settings_locked_dialog");
            if (existingFragment2 == null) {
                new SettingsLockedDialog().show(getChildFragmentManager(), "base_feature_view.settings_locked_dialog");
                return false;
            }
            return false;
        } else {
            return false;
        }
    }

    @Override
    public void onDialogDismissed(int selected, String name) {
        // Any dismissal clears the tracked name and editor text so onResume does not reopen the
        // dialog.
        this.currentDialog = null;
        this.editorContent = null;
        if ("dialog_confirmation_unsubscribe_before_safe_login".equals(name)) {
            // Only the unsubscribe confirmation passes the chosen button on.
            UiHelper.handleActionOption(getActivity(), selected);
        }
    }

    @Override
    public void onDialogCancelled(int selected, String name) {
    }

    @Override
    public void onDialogResult(String name, int result, Bundle additionalArguments) {
        // Code-dialog results count only while a check is pending; result -3 opens the forgot-code
        // screen and any result other than -3 or -1 posts message 4.
        if (this.securityCodeData != null && "base_feature_view.sec_code_dialog".equals(name)) {
            if (result == -3) {
                this.handler.sendEmptyMessage(3);
            } else if (result == -1) {
                // With no arguments the method returns before clearing securityCodeData, so the
                // pending check stays for a later result.
                if (additionalArguments == null) {
                    getFeatureKey();
                    return;
                } else if (additionalArguments.getBoolean("enter_security_code_dlg_is_code_correct")) {
                    // A correct code posts the stored code field, a wrong one posts the version
                    // field.
                    this.handler.sendEmptyMessage(this.securityCodeData.code);
                } else {
                    this.handler.sendEmptyMessage(this.securityCodeData.version);
                }
            } else {
                this.handler.sendEmptyMessage(4);
            }
            this.securityCodeData = null;
        } else if ("base_feature_view.settings_locked_dialog".equals(name)) {
            // Result -3 from the locked dialog starts the switch-user flow; message 4 is posted
            // either way.
            if (result == -3) {
                SafeLoginLauncher.startSwitchUser(MobileSecurityApplication.getInstance());
            }
            this.handler.sendEmptyMessage(4);
        }
    }

    @Override
    public void onDestroy() {
        if (this.handler != null) {
            // Drops queued messages so none reach handleMessage after the fragment is destroyed.
            this.handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    protected final void setupLinkHandling(TextView view) {
        SpannableString spanned = SpannableString.valueOf(view.getText());
        ClickableSpan[] clickablePoint = (ClickableSpan[]) spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        getFeatureKey();
        view.getMovementMethod();
        // Text that already has clickable spans only needs LinkMovementMethod so taps reach them;
        // otherwise the subclass's span, if any, is appended.
        if (clickablePoint.length > 0) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
            return;
        }
        ClickableSpan clickable = createClickableSpan();
        if (clickable == null) {
            return;
        }
        TextViewUtilities.appendClickableSpan(getActivity(), view, clickable);
    }

    protected ClickableSpan createClickableSpan() {
        // The default adds no link.
        return null;
    }

    public final void checkUnsubscribeDialog() {
        if (!SafeLoginLauncher.startLoginFlow(getActivity())) {
            // When startLoginFlow returns false, the unsubscribe confirmation is shown; its
            // dismissal is handled in onDialogDismissed.
            updateDialog("dialog_confirmation_unsubscribe_before_safe_login", false);
        }
    }
}
