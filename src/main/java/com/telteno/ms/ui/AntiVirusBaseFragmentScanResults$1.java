package com.telteno.ms.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.telteno.antivirus.InfectedFile;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.ArrayList;
import java.util.List;

import app.scan.ProtectionManager;
import app.scan.ScanServiceClient;

/**
 * "Clean and continue" of the scan result pages, run on the UI thread: every unresolved
 * infection is handed to the scan service for removal, and the anti-virus page goes back to idle.
 */
class AntiVirusBaseFragmentScanResults$1 implements Runnable {

    @Override
    public void run() {
        final ScanServiceClient client = ProtectionManager.getInstance().featureController;
        if (client != null) {
            final Context context = MobileSecurityApplication.getInstance();
            final Uri uri = Uri.parse("content://" + context.getPackageName() + ".ScanContentProvider/infections");
            // The same columns and rows as the infection list.
            final Cursor cursor = context.getContentResolver().query(uri, new String[] {"c3", "c2", "c5", "c4", "c8"},
                    "c6 = ?", new String[] {Integer.toString(0)}, null);
            final List<InfectedFile> infections = new ArrayList<InfectedFile>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    infections.add(new InfectedFile(cursor.getString(1), cursor.getString(0), cursor.getString(3),
                            cursor.getInt(2), cursor.getInt(4)));
                }
                cursor.close();
            }
            client.reportInfectedFiles(infections);
        }
        final ScanStateHandler stateHandler = ProtectionManager.getInstance().getScanStateHandler();
        stateHandler.reset();
        stateHandler.refreshActivity();
    }
}
