/*
 * Shows the settings screen for a child account: a header with the product name and an underlined
 * text that works as a link. Tapping the link starts the switch-user flow through
 * SafeLoginLauncher and closes the screen.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import app.scan.SafeLoginLauncher;

public class SettingsActivityChild extends BaseFullScreenActivity implements View.OnClickListener
{
    private TextView linkTextView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_layout_child);

        TextView settingsHeader = (TextView) findViewById(R.id.accountDetailsHeader);
        settingsHeader.setText(getString(R.string.fsms_settings_item_child_header, "Mobile Security"));

        linkTextView = (TextView) findViewById(R.id.removeAsChildAcc);
        linkTextView.setOnClickListener(this);
        SpannableString spanStr = new SpannableString(getString(R.string.fsms_settings_item_remove_child_acc_title));

        // The underline spans the whole string, so the entire text reads as a link.
        spanStr.setSpan(new UnderlineSpan(), 0, spanStr.length(), 0);

        linkTextView.setText(spanStr);
    }

    @Override
    public void onClick(View v)
    {
        // Compared by id, so only the remove-child link reacts.
        if (v.getId() == linkTextView.getId())
        {
            SafeLoginLauncher.startSwitchUser(getApplicationContext());
            // Closes this screen once the switch-user flow has been launched.
            finish();
        }
    }

    @Override
    protected final String resolveDialog(final String tag)
    {
        // No dialog tags resolve on this screen.
        return null;
    }

    @Override
    public final String getScreenName()
    {
        return "settings_activity_child";
    }
}
