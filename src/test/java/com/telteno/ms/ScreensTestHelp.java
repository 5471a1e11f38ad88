/*
 * Static helpers for the screen tests: one finishes every open screen through the host, and the
 * other installs a browser package so that links have an app to open in.
 */
package com.telteno.ms;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

/** Set-up shared by the screen tests. */
final class ScreensTestHelp {
    private ScreensTestHelp() {
    }

    /** Pauses and destroys the open screens, as leaving the app does, so that the next test starts clean. */
    static void closeAll(AppHost host) {
        // At most ten rounds, so a screen that keeps reopening cannot loop forever; each finish is
        // settled before current() is read again.
        for (int i = 0; i < 10 && host.current() != null; i++) {
            host.current().finish();
            host.settle();
        }
    }

    /** A browser app, as a device has: without a licence for browsing protection, links open in it. */
    static void installDeviceBrowser(AppHost host) {
        PackageInfo browser = new PackageInfo();
        // Only the package name is set on the installed package.
        browser.packageName = "com.android.chrome";
        shadowOf(host.app.getPackageManager()).installPackage(browser);
    }
}
