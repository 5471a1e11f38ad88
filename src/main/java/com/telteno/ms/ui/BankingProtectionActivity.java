/*
 * Shows the banking-protection screen: body text whose links show a banking toast, and a button
 * that opens the in-app browser. It uses the default BaseFullScreenActivity constructor, so the
 * base onCreate applies the tablet orientation lock unless the theme is translucent. It resolves
 * no dialogs, so the base dialog tracking stays empty.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.browser.BrowserActivity;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.ui.toasts.FsmsToastBanking;

public class BankingProtectionActivity extends BaseFullScreenActivity {
    private Button browserButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_apps_banking_layout);
        String bankingText = getString(R.string.fsms_features_bankingprotection_body);
        TextView feature0EnsureBanking = (TextView) findViewById(R.id.feature0_ensure_banking);
        // The span argument is ignored, so every link in the body text shows the same toast rather
        // than a link-specific action.
        UiHelper.setLinkifiedText(feature0EnsureBanking, bankingText, new UiHelper.ITextViewLinkCallback() {
            @Override
            public final void onLinkClick(View view, URLSpan span) {
                // The toast is built on the application instance, not this activity.
                new FsmsToastBanking(MobileSecurityApplication.getInstance()).display(true);
            }
        });
        this.browserButton = (Button) findViewById(R.id.btn_banking_open_browser);
        this.browserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The component is resolved against the application Context, but the start goes
                // through this activity.
                Context context = MobileSecurityApplication.getInstance();
                Intent browserIntent = new Intent("android.intent.action.MAIN");
                // BrowserActivity is launched as a new task.
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                browserIntent.setClass(context, BrowserActivity.class);
                BankingProtectionActivity.this.startActivity(browserIntent);
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so that this fade-in and slide-out-to-bottom pair replaces
        // the default closing transition.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_slide_out_bottom);
    }

    @Override
    protected final String resolveDialog(String dialogName) {
        // Null means the base updateDialog stores a null tag, so onPostResume never has a dialog
        // to rebuild for this screen.
        return null;
    }

    @Override
    public final String getScreenName() {
        return "banking_protection_activity";
    }
}
