/*
 * Helpers shared by the idle anti-virus pages. Subclasses supply a name, which also serves as the
 * feature key, and a help span, which the base view's link handling obtains through
 * createClickableSpan. The second-profile check posts its notice through the base handler at most
 * once per fragment instance. The settings gate forwards to requestSecurityCheck together with the
 * parental-control flag.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import app.scan.FeatureFlag;

/**
 * Base of the anti-virus pages that show the protection state (the idle page): localized texts,
 * the help link of the details text, the security-code gate of the settings, and the notice for
 * an app instance running in a second user profile, where the primary profile's instance scans.
 */
public abstract class AntiVirusBaseFragmentInfections extends BaseFeatureView {
    /**
     * The second-profile notice (message 2) is posted once per page.
     */
    private boolean secondProfileNoticeShown;

    protected abstract String getName();

    /**
     * The link appended to the details text.
     */
    protected abstract ClickableSpan createHelpSpan();

    @Override
    protected final String getFeatureKey() {
        return getName();
    }

    protected final CharSequence localizedText(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    /**
     * True when this instance runs in a secondary user profile. The first call that finds so posts
     * message 2, which the page shows as a notice.
     */
    protected final boolean isEnabledIn2PInstance() {
        boolean secondProfile = false;
        // UserManager.isSystemUser exists only from API 23, so older devices always get false
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            UserManager users = (UserManager) getActivity().getSystemService(Context.USER_SERVICE);
            // A missing UserManager counts as the primary profile. getActivity must be non-null,
            // so call this only while the fragment is attached.
            secondProfile = users != null && !users.isSystemUser();
        }
        if (secondProfile && !secondProfileNoticeShown) {
            secondProfileNoticeShown = true;
            handler.sendEmptyMessage(2);
        }
        return secondProfile;
    }

    protected final void bindDetailView(TextView detailView) {
        setupLinkHandling(detailView);
    }

    @Override
    protected final ClickableSpan createClickableSpan() {
        return createHelpSpan();
    }

    /**
     * Asks for the security code before message messageID opens protected settings.
     */
    protected final void showSecureCodeDialog(int messageID) {
        // The flag tells the check whether parental control is active, and the label names what is
        // being opened.
        requestSecurityCheck(messageID, FeatureFlag.PARENTAL_CONTROL.isActive(getActivity()), "antivirus settings");
    }

    /**
     * Called for a button of an AppDialog shown by the page.
     */
    public void onDialogButton(int key, String dialogTag) {
    }
}
