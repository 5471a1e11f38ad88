/*
 * Warning screen for a blocked page or degraded browsing protection, which shows one dialog chosen
 * from its intent and closes when that dialog reports a result. With extra_show_degrade it shows
 * BPDegradedDialog; otherwise it shows a BlockedPageWarningDialog for the intent's extra_url, and
 * tag lookups stop either being added again on each resume. Any dialog result finishes the
 * activity and calls launchMainIfAllowed, which starts MainActivity only when parental control is
 * inactive and the device runs API 23 or later. The blocked-page dialog shortens the URL for
 * display and can open the in-app browser.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telteno.browser.BrowserActivity;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.ui.dialogs.BPDegradedDialog;
import com.telteno.ms.ui.dialogs.BaseDialog;

import androidx.fragment.app.FragmentManager;
import app.scan.ActivationState;
import app.scan.FeatureFlag;

public abstract class BrowsingWarningActivity extends BaseFullScreenActivity implements BaseDialog.DialogResultListener {
    public BrowsingWarningActivity() {
        // The byte constructor leaves fullScreen false, so the base class skips the orientation
        // lock.
        super((byte) 0);
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        FragmentManager manager = getSupportFragmentManager();
        Intent fromIntent = getIntent();
        if (fromIntent != null) {
            // The degrade branch returns before the blocked-page check, so at most one of the two
            // dialogs is added.
            if (fromIntent.getBooleanExtra("extra_show_degrade", false)) {
                if (manager.findFragmentByTag("dialog.degrade") == null) {
                    new BPDegradedDialog().show(getSupportFragmentManager(), "dialog.degrade");
                    return;
                }
                return;
            }
            Fragment existingFragment = manager.findFragmentByTag("dialog.blocked");
            if (existingFragment == null) {
                Bundle args = new Bundle();
                // A missing extra_url stores null, which the dialog shows as an empty URL.
                args.putString("arg.blocked_url", fromIntent.getStringExtra("extra_url"));
                BlockedPageWarningDialog.newInstance(args).show(getSupportFragmentManager(), "dialog.blocked");
            }
        }
    }

    @Override
    public final void onDialogResult(String name, int result, Bundle additionalArguments) {
        // Any dialog name and any result closes this screen.
        finish();
        launchMainIfAllowed(this);
    }

    public static void launchMainIfAllowed(Context anyActivity) {
        // Devices below API 23 never get MainActivity from here.
        boolean isUnsupportedDevice = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        if (!FeatureFlag.PARENTAL_CONTROL.isActive(anyActivity) && !isUnsupportedDevice) {
            Intent restartMainActivity = new Intent(anyActivity.getApplicationContext(), MainActivity.class);
            // NEW_TASK lets the start work from a non-activity Context.
            restartMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Asks MainActivity, through this extra, to open with its sb view.
            restartMainActivity.putExtra("intent_show_sb", true);
            anyActivity.startActivity(restartMainActivity);
        }
    }

    @Override
    protected final String resolveDialog(String dialogName) {
        return null;
    }

    @Override
    public final String getScreenName() {
        return "browser_warning_activity";
    }

    public static class BlockedPageWarningDialog extends BaseDialog implements View.OnClickListener {
        public static BlockedPageWarningDialog newInstance(Bundle args) {
            BlockedPageWarningDialog dialogFragment = new BlockedPageWarningDialog();
            dialogFragment.setArguments(args);
            return dialogFragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Style 1 is DialogFragment.STYLE_NO_TITLE, as in the product picker.
            setStyle(1, 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fsms_dialog_browsing_protection_blocked, container);
            Bundle args = getArguments();
            String url = null;
            if (args != null) {
                url = getArguments().getString("arg.blocked_url", null);
            }
            if (url == null) {
                url = "";
            } else {
                int index = url.indexOf("://");
                if (index != -1) {
                    url = url.substring("://".length() + index);
                }
                if (url.length() > 30) {
                    int end = url.indexOf(47);
                    if (end != -1) {
                        if (end >= 30) {
                            url = new StringBuilder().append(url.substring(0, end)).toString();
                        } else {
                            url = new StringBuilder().append(url.substring(0, 30)).append('\u2026').toString();
                        }
                    }
                } else if (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }
            }
            Object[] formatArgs = {url};
            // The shortened URL fills the placeholder of the blocked-content string.
            final String blockedText = getString(R.string.fsms_dialog_browsing_blocked_content, formatArgs);
            TextView warningText = (TextView) view.findViewById(R.id.fsms_dialog_browsing_blocked_warning);
            warningText.setText(blockedText);
            TextView messageView = (TextView) view.findViewById(R.id.fsms_dialog_browsing_blocked_message);
            // Replaces every literal "%s" in the layout's message text with the reputation-link
            // string.
            messageView.setText(((String) messageView.getText()).replaceAll("%s", getString(R.string.fsms_settings_link_reput)));
            view.findViewById(R.id.fsms_dialog_browsing_blocked_open_browser_btn).setOnClickListener(this);
            view.findViewById(R.id.fsms_dialog_browsing_blocked_dismiss_btn).setOnClickListener(this);
            ActivationState.getInstance();
            ImageView logo = (ImageView) view.findViewById(R.id.fsms_dialog_browsing_blocked_corner_logo);
            // The corner logo is hidden whenever the layout has one.
            if (logo != null) {
                logo.setVisibility(View.GONE);
            }
            return view;
        }

        @Override
        public void onClick(View v) {
            // Only the open-browser button starts BrowserActivity, as a new task from the
            // application context; both buttons then close the dialog.
            if (v.getId() == R.id.fsms_dialog_browsing_blocked_open_browser_btn) {
                Context context = MobileSecurityApplication.getInstance();
                Intent intent = new Intent("android.intent.action.MAIN");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(context, BrowserActivity.class);
                startActivity(intent);
            }
            dismiss();
        }
    }
}
