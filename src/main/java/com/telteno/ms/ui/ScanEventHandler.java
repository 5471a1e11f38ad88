/*
 * Binder callback for DNS checks. The start is ignored. Each result, whatever its values, asks the
 * scan state handler to refresh the main screen.
 */
package com.telteno.ms.ui;

import app.scan.IScanReporter;
import app.scan.ProtectionManager;

/**
 * Receives the scan service's DNS check status. The check runs as part of a scan, so each result
 * refreshes whatever the main screen shows for the scan. Calls arrive on binder threads;
 * refreshActivity only posts to the main screen's handler.
 */
public class ScanEventHandler extends IScanReporter.Stub {

    @Override
    public void onDnsCheckStarted(long timestamp) {
    }

    @Override
    public void onDnsCheckResult(int result, int detail, long timestamp) {
        ProtectionManager.getInstance().getScanStateHandler().refreshActivity();
    }
}
