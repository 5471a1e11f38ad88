/*
 * Builds the help text for one feature into a single styled string and shows it in the shared info
 * layout under a fixed title. The type extra picks the intro text. For the subscription type, each
 * string id in the second extra is added as a bullet line after the intro.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import java.util.ArrayList;

import app.scan.PlatformUtils;

/**
 * Help for one screen, chosen by the "com.telteno.fsms.QuickTipsType" extra: 1 anti-virus, 3
 * subscription (followed by the ways to subscribe given as string ids in
 * "com.telteno.fsms.QuickTipsSubscriptionTypes"), 6 app privacy, 7 finder.
 */
public class QuickTipsActivity extends BaseFullScreenActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        ((TextView) findViewById(R.id.info_title)).setText(R.string.quicktips_title);

        SpannableStringBuilder text = new SpannableStringBuilder();
        // A missing extra reads as 0, which falls to default and leaves the text empty. Types 2, 4
        // and 5 also end up with an empty text.
        switch (getIntent().getIntExtra("com.telteno.fsms.QuickTipsType", 0)) {
        case 1:
            text.append(getText(R.string.quicktips_antivirus));
            break;
        case 3:
            text.append(getText(R.string.quicktips_subscription));
            ArrayList<Integer> types = getIntent().getIntegerArrayListExtra("com.telteno.fsms.QuickTipsSubscriptionTypes");
            // Without the list only the subscription intro is shown. Each entry is passed to
            // getText, so it must be a string resource id.
            if (types != null) {
                for (int type : types) {
                    PlatformUtils.appendBulletLine(text, getText(type));
                }
            }
            break;
        case 6:
            text.append(getText(R.string.quicktips_app_privacy));
            break;
        case 7:
            text.append(getText(R.string.quicktips_finder));
            break;
        default:
            break;
        }
        ((TextView) findViewById(R.id.info_text)).setText(text);
    }

    @Override
    protected final String resolveDialog(String dialogName) {
        return null;
    }

    @Override
    public final String getScreenName() {
        return "quick_tips_activity";
    }
}
