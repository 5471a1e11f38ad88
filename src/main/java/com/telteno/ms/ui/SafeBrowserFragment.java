/*
 * Feature page for browsing protection, built from a switch and two buttons. The switch mirrors
 * the BROWSING_PROTECTION flag and is set from it on every resume. One button opens
 * BrowserActivity. The other is shown only while banking protection is active and opens
 * BankingProtectionActivity. A switch change is passed to ProtectionManager as a feature message.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telteno.browser.BrowserActivity;

import app.scan.FeatureFlag;
import app.scan.ProtectionManager;

/**
 * The safe browser page: the browsing protection switch, the secure browser and the banking
 * protection screen.
 */
public class SafeBrowserFragment extends BaseFeatureView implements FsmsSimpleSwitchItem.OnCheckedChangeListener, View.OnClickListener {
    private FsmsSimpleSwitchItem protectionSwitch;

    /**
     * True while the licence allows browsing protection but it is switched off and parental
     * control does not protect the browsing either.
     */
    public static boolean needsAttention(Context context) {
        // Example: allowed and switched off, but with parental control active, gives false.
        return FeatureFlag.LicenseTier.current().isAllowed(context, FeatureFlag.BROWSING_PROTECTION)
                && !FeatureFlag.BROWSING_PROTECTION.isActive(context)
                && !FeatureFlag.PARENTAL_CONTROL.isActive(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_safe_browser, container, false);
        protectionSwitch = (FsmsSimpleSwitchItem) root.findViewById(R.id.safe_browser_protection_switch);
        protectionSwitch.setOnCheckedChangedListener(this);
        root.findViewById(R.id.safe_browser_open_button).setOnClickListener(this);
        View banking = root.findViewById(R.id.safe_browser_banking_button);
        banking.setOnClickListener(this);
        // Visibility is fixed when the view is created. A later change of banking protection shows
        // only after the view is recreated.
        banking.setVisibility(FeatureFlag.BANKING_PROTECTION.isActive(inflater.getContext()) ? View.VISIBLE : View.GONE);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        protectionSwitch.setChecked(FeatureFlag.BROWSING_PROTECTION.isActive(getActivity()));
    }

    @Override
    public final void onCheckedChanged(FsmsSimpleSwitchItem switchItem, boolean isChecked) {
        // A message goes out only when the switch state differs from the current flag. A callback
        // carrying the state the flag already has sends nothing.
        if (isChecked != FeatureFlag.BROWSING_PROTECTION.isActive(getActivity())) {
            ProtectionManager.getInstance().sendFeatureMessage(FeatureFlag.BROWSING_PROTECTION.ordinal(), isChecked);
        }
    }

    @Override
    public final void onClick(View view) {
        // Only the open button and the banking button have this listener, so any click that is not
        // from the open button opens the banking screen.
        Class<?> screen = view.getId() == R.id.safe_browser_open_button ? BrowserActivity.class : BankingProtectionActivity.class;
        startActivity(new Intent(getActivity(), screen));
    }

    @Override
    protected final String getFeatureKey() {
        return "SafeBrowserFragment";
    }

    @Override
    public final String getScreenName() {
        return "safe_browser";
    }
}
