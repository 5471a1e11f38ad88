/*
 * Keeps live counts of infected and risky rows from the scan provider's infections table,
 * recounting on a private HandlerThread when the content observer reports a change and once at
 * construction. The same handler works through pendingPackages one at a time: message 9 starts an
 * action for the head package, and onResult posts message 9 again on code -1 or drops the rest of
 * the queue.
 */
package app.scan;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.telteno.common.PackageUtility;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.List;

public final class InfectionMonitor implements Handler.Callback, PackageUtility.ResultListener {
    /**
     * Static, so every instance shares it; each read and write of pendingPackages in this class
     * holds it.
     */
    static Object queueLock = new Object();
    List<String> pendingPackages;
    private final HandlerThread thread = new HandlerThread("infectionHandler");
    public volatile int infectedCount = 0;
    public volatile int riskyCount = 0;
    Handler handler = null;
    private InfectionObserver observer = null;
    private Uri infectionsUri = null;

    /**
     * Its onChange runs on the monitor's handler thread and only posts a recount, so the query
     * runs later on that same thread.
     */
    final class InfectionObserver extends ContentObserver {
        private InfectionMonitor monitor;

        InfectionObserver(Handler handler) {
            super(handler);
            this.monitor = InfectionMonitor.this;
        }

        @Override
        public final void onChange(boolean selfChange) {
            this.monitor.handler.sendEmptyMessage(8);
        }
    }

    public InfectionMonitor() {
        Context aCont = MobileSecurityApplication.getInstance();
        this.infectionsUri = Uri.parse("content://" + aCont.getPackageName() + ".ScanContentProvider" + "/infections");
        // The thread must be started before getLooper, and the handler must exist before the
        // observer that posts to it; the first message fills the counts without waiting for a
        // change.
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper(), this);
        this.observer = new InfectionObserver(this.handler);
        aCont.getContentResolver().registerContentObserver(this.infectionsUri, true, this.observer);
        this.handler.sendEmptyMessage(8);
    }

    @Override
    public final boolean handleMessage(Message handlerMessage) {
        switch (handlerMessage.what) {
            case 8:
                // Recount the infected and risky entries
                Context aCont = MobileSecurityApplication.getInstance();
                int infected = 0;
                int risky = 0;
                // Selects column c5 of rows whose c6 equals 0; a c5 value of 1 counts as infected,
                // 2 as risky, and any other value is skipped.
                Cursor c = aCont.getContentResolver().query(this.infectionsUri, new String[]{"c5"}, "c6 = ?", new String[]{Integer.toString(0)}, null);
                // A null cursor leaves the previous counts unchanged.
                if (c != null) {
                    if (c.moveToFirst()) {
                        while (!c.isAfterLast()) {
                            int status = c.getInt(0);
                            if (status == 1) {
                                infected++;
                            } else if (status == 2) {
                                risky++;
                            }
                            c.moveToNext();
                        }
                    } else {
                        // An empty result also stores INFECTION_STATUS as the JSON false, and both
                        // counts then fall to 0.
                        ApplicationSettings appSet = ApplicationSettings.isBatchEditing();
                        appSet.storeValue(ApplicationSettings.Key.INFECTION_STATUS, appSet.gson.toJson(Boolean.FALSE, boolean.class));
                    }
                    this.infectedCount = infected;
                    this.riskyCount = risky;
                }
                if (c != null) {
                    c.close();
                }
                return true;
            case 9:
                // Handle the next pending package, if any
                synchronized (queueLock) {
                    String s = null;
                    // An empty or null queue ends the run by resetting pendingPackages to null.
                    boolean hasItems = this.pendingPackages != null && this.pendingPackages.size() > 0;
                    if (hasItems) {
                        s = this.pendingPackages.remove(0);
                    }
                    if (s != null) {
                        PackageUtility.startPackageAction(MobileSecurityApplication.getInstance(), s, this);
                    } else {
                        this.pendingPackages = null;
                    }
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public final void onResult(int resultCode) {
        // Removing before sending keeps at most one message 9 queued; any other code abandons the
        // remaining packages.
        if (resultCode == -1) {
            this.handler.removeMessages(9);
            this.handler.sendEmptyMessage(9);
            return;
        }
        synchronized (queueLock) {
            this.pendingPackages = null;
        }
    }
}
