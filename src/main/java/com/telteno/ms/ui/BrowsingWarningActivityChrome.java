package com.telteno.ms.ui;

/**
 * The browsing warning for a site blocked in Chrome.
 */
public class BrowsingWarningActivityChrome extends BrowsingWarningActivity {
}
