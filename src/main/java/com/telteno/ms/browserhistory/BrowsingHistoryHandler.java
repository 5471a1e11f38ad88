/*
 * Each handler registers for change notifications on its browser's history URI and receives them
 * on one shared background thread. onChange reads the browser's query and feeds each row to the
 * browser's processor, which calls back onItem. onItem records the URL in pending and asks the
 * requester to check it; handleUrl consumes that entry when the answer arrives. State changes run
 * through State.setState, which also resets the browser and pending on pause and resume.
 */
package com.telteno.ms.browserhistory;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.scan.BrowserQueries;

/**
 * Watches one browser's history (below API 23) on the history thread: each page newly visited is
 * sent to the reputation service through the requester, and its answer comes back through
 * handleUrl. A browser with a title filter gets the filter appended to the titles of the pages
 * sent, so its query leaves them out afterwards. state passes the handler's state to
 * BrowserHistory: 2 running, 3 stopped, 5 paused (history reset), 6 resumed.
 */
final class BrowsingHistoryHandler extends ContentObserver implements BrowserItem.SupportedBrowser.IProcessorVisitor {
    interface IRequester {
        boolean requestCheck(String url);
    }

    /**
     * Shared by every handler; started on first use and never quit here.
     */
    private static HandlerThread thread;

    final ContentResolver contentResolver;
    final State state = new State();
    private final IRequester requester;
    private final BrowserItem item;
    private final BrowserHistory history;
    /** Pages sent for checking whose answer has not come yet. */
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());

    BrowsingHistoryHandler(Context context, IRequester requester, BrowserItem item, BrowserHistory history) {
        // The observer's callbacks are delivered on the history thread.
        super(historyThread());
        this.contentResolver = context.getContentResolver();
        this.requester = requester;
        this.item = item;
        this.history = history;
        contentResolver.registerContentObserver(item.getBrowser().getUri(), true, this);
        state.setState(2);
    }

    private static synchronized Handler historyThread() {
        if (thread == null) {
            thread = new HandlerThread("Browser history");
            thread.start();
        }
        return new Handler(thread.getLooper());
    }

    @Override
    public void onChange(boolean selfChange) {
        // Changes are ignored unless running; paused or stopped handlers read nothing.
        if (state.current != 2) {
            return;
        }
        BrowserItem.SupportedBrowser browser = item.getBrowser();
        Cursor cursor = browser.query(contentResolver);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                browser.process(browser.readItem(cursor), this);
            }
        } finally {
            cursor.close();
        }
        browser.finish(this);
    }

    @Override
    public void onItem(BrowserItem.HistoryItem historyItem) {
        String url = historyItem.getUrl();
        // add returns false for a URL already awaiting an answer, so repeated rows do not send it
        // twice.
        if (url == null || !pending.add(url)) {
            return;
        }
        if (!requester.requestCheck(url)) {
            // A refused request is forgotten so a later change can send it again.
            pending.remove(url);
            return;
        }
        BrowserItem.SupportedBrowser browser = item.getBrowser();
        if (browser.hasTitleFilter()) {
            ContentValues values = new ContentValues();
            // The update matches every row with this URL and writes its title plus the filter.
            values.put(BrowserQueries.columns[BrowserQueries.titleIndex], historyItem.getTitle() + browser.getTitleFilter());
            contentResolver.update(browser.getUri(), values, BrowserQueries.columns[BrowserQueries.urlIndex] + " = ?", new String[]{url});
        }
    }

    @Override
    public void onComplete() {
    }

    /**
     * Takes the answer for a page: true when this handler sent it, it is to be warned about and
     * the handler runs.
     */
    boolean handleUrl(String url, boolean isUnknown) {
        // remove runs first, so an answer is consumed even when no warning follows; after a pause,
        // pending is empty and every earlier answer returns false.
        return pending.remove(url) && isUnknown && state.current == 2;
    }

    final class State {
        /**
         * volatile, so a change made on one thread is seen by onChange on the history thread and
         * by handleUrl callers.
         */
        volatile int current;

        /**
         * Resuming (6) reads the history afresh, counts this browser as done for the pending
         * clear and runs again (2).
         */
        void setState(int newState) {
            int old = current;
            BrowserItem.SupportedBrowser browser = item.getBrowser();
            // Example: setState(6) resets the browser, clears pending, decrements the active count
            // and stores 2, then reports (2, old).
            if (newState == 5 || newState == 6) {
                browser.reset();
                pending.clear();
            }
            if (newState == 6) {
                BrowserHistory.decrementActive();
                newState = 2;
            }
            current = newState;
            // Monitored in every state but stopped; enabled only while running.
            browser.setMonitored(newState != 3);
            browser.setEnabled(newState == 2);
            history.notifyState(newState, old);
        }
    }
}
