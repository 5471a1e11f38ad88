/*
 * Receives package broadcasts and passes the four supported browser package names on to
 * BrowserHistory.onPackageChanged.
 */
package com.telteno.ms.browserhistory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

class PackageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Uri uri = intent.getData();
        // For package: URIs, the scheme-specific part is the bare package name.
        String pack = uri.getSchemeSpecificPart();

        if (pack != null && BrowserHistory.isSupportedBrowser(pack)) {
            BrowserHistory.onPackageChanged(context, pack);
        }
    }
}
