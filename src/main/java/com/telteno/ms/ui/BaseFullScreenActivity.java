/*
 * Base activity that keeps one dialog, tracked by its tag, across pause, resume and recreation,
 * and locks tablet orientation for opaque full-screen screens. The tag is saved under one key in
 * onSaveInstanceState and restored in onCreate. The dialog is closed in onPause or
 * onSaveInstanceState, whichever runs first, and rebuilt through the subclass's resolveDialog in
 * onPostResume. resolveDialog receives a dialog name and returns the tag to track, or null for
 * none.
 */
package com.telteno.ms.ui;

import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;

import com.telteno.ms.tracking.TrackableActivity;

public abstract class BaseFullScreenActivity extends TrackableActivity implements AppDialog.IDialogListener {
    /**
     * Set once the tracked dialog has been closed for pause or saving, so the second of those
     * callbacks does not close it again; onPostResume resets it.
     */
    private boolean dialogDismissed;
    protected String dialogTag;
    /**
     * Fixed by the constructor used: true for the public one, false for the byte one.
     */
    private final boolean fullScreen;

    protected abstract String resolveDialog(String dialogName);

    // Activities built with this constructor skip the orientation lock in onCreate.
    BaseFullScreenActivity(byte marker) {
        this.fullScreen = false;
    }

    public BaseFullScreenActivity() {
        this.fullScreen = true;
    }

    protected final void showDialog(String dialogName) {
        updateDialog(dialogName, false);
    }

    protected final void dismissDialog() {
        if (this.dialogTag != null) {
            AppDialog.cancel(this.dialogTag, this);
            AppDialog.dismiss(this.dialogTag, this);
            this.dialogTag = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TypedValue translucentValue = new TypedValue();
        // Translucency is checked only on API 26 and later; on older versions it stays false, so
        // any full-screen activity gets the lock.
        boolean isActivityTranslucent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getTheme().resolveAttribute(android.R.attr.windowIsTranslucent, translucentValue, true) && translucentValue.data != 0;
        if (this.fullScreen && !isActivityTranslucent) {
            UiHelper.lockOrientationForTablet(this);
        }
        if (savedInstanceState != null) {
            this.dialogTag = savedInstanceState.getString("base.setting.activity.dialog");
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        this.dialogDismissed = false;
        if (this.dialogTag != null) {
            // isResume forces resolveDialog to run again even though the tag is unchanged.
            updateDialog(this.dialogTag, true);
        }
    }

    @Override
    public void onPause() {
        if (this.dialogTag != null && !this.dialogDismissed) {
            // Only the window is closed; dialogTag is kept so onPostResume can rebuild it.
            AppDialog.cancel(this.dialogTag, this);
            AppDialog.dismiss(this.dialogTag, this);
            this.dialogDismissed = true;
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("base.setting.activity.dialog", this.dialogTag);
        if (this.dialogTag != null && !this.dialogDismissed) {
            AppDialog.cancel(this.dialogTag, this);
            AppDialog.dismiss(this.dialogTag, this);
            this.dialogDismissed = true;
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDialogCancelled(int selected, String name) {
    }

    @Override
    public void onDialogDismissed(int selected, String name) {
        // Clearing the tag after the user dismisses stops onPostResume from reopening the dialog.
        this.dialogTag = null;
    }

    private void updateDialog(String dialogName, boolean isResume) {
        // Asking for the dialog already tracked, outside a resume, is a no-op; a different name
        // closes the old dialog first.
        if (dialogName == null || !dialogName.equals(this.dialogTag) || isResume) {
            String oldDialogName = this.dialogTag;
            if (oldDialogName != null) {
                AppDialog.cancel(oldDialogName, this);
                AppDialog.dismiss(oldDialogName, this);
                this.dialogTag = null;
            }
            this.dialogTag = resolveDialog(dialogName);
        }
    }
}
