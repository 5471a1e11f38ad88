package com.telteno.ms.ui;

/**
 * The browsing warning for a site blocked in the stock (AOSP) browser or in the app's own
 * BrowserActivity.
 */
public class BrowsingWarningActivityAOSP extends BrowsingWarningActivity {
}
