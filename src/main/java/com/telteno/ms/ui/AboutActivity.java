/*
 * Fills the shared info layout with the product name and an about text formatted from the version
 * name and the licence and privacy URLs. Any link tapped in that text is opened through
 * UiHelper.openUrl.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.telteno.common.PackageUtility;

/**
 * The product name, its version and links to the licence terms and the privacy policy.
 */
public class AboutActivity extends BaseFullScreenActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        ((TextView) findViewById(R.id.info_title)).setText(R.string.product_name);
        // The version, the licence URL and the privacy URL are passed to about_text as its first,
        // second and third format arguments.
        String text = getString(R.string.about_text, PackageUtility.getVersionName(this),
                getString(R.string.eula_url), getString(R.string.privacy_url));
        UiHelper.setLinkifiedText((TextView) findViewById(R.id.info_text), text, new UiHelper.ITextViewLinkCallback() {
            @Override
            public void onLinkClick(View view, URLSpan span) {
                UiHelper.openUrl(AboutActivity.this, span.getURL());
            }
        });
    }

    @Override
    protected final String resolveDialog(String dialogName) {
        return null;
    }

    @Override
    public final String getScreenName() {
        return "about_activity";
    }
}
