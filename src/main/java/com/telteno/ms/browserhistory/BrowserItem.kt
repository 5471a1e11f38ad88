package com.telteno.ms.browserhistory

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.Browser
import android.provider.Settings

import app.scan.BrowserQueries
import app.scan.DeviceIdentifier

import com.telteno.common.PackageUtility
import com.telteno.ms.tracking.BrowserTrackingHelper

import java.util.LinkedList

/**
 * Wraps the one SupportedBrowser picked by create; the private constructor means instances only
 * come from create.
 */
class BrowserItem
private constructor(val browser: SupportedBrowser) {

    @SuppressLint("DefaultLocale")
    class HistoryItem(val url: String?, title: String?, val date: Long) {

        /**
         * A null title becomes "", so equals, hashCode and title.contains never see null.
         */
        val title: String = title ?: ""

        override
        @SuppressLint("DefaultLocale")
        fun toString(): String {
            return String.format("url(%s) title(%s) date(%d)", url, title, date)
        }

        /**
         * Uses the same fields as equals. The date folds into 32 bits as Long.hashCode does:
         * 0x1_0000_0002 xor 0x1 gives low bits 3.
         */
        override fun hashCode(): Int {
            val prime = 31
            var result = 1
            result = prime * result + (date xor date.ushr(32)).toInt()
            result = prime * result + title.hashCode()
            result = prime * result + (url?.hashCode() ?: 0)
            return result
        }

        override fun equals(obj: Any?): Boolean {
            if (this === obj) {
                return true
            }
            if (obj == null) {
                return false
            }
            // Exact class comparison, so an instance of any subclass never equals a plain
            // HistoryItem.
            if (javaClass != obj.javaClass) {
                return false
            }
            val other = obj as HistoryItem
            if (date != other.date) {
                return false
            }
            if (title != other.title) {
                return false
            }
            if (url == null) {
                if (other.url != null) {
                    return false
                }
            } else if (url != other.url) {
                return false
            }
            return true
        }
    }

    abstract class SupportedBrowser protected constructor(val uri: Uri) {
        var projection: Array<String>? = null
            protected set
        var selection: String? = null
            protected set
        var sortOrder: String? = null
            protected set

        var titleFilter: String? = null
            protected set

        /**
         * True while a BrowsingHistoryHandler watches this browser, stopped or not.
         */
        var isMonitored: Boolean = false

        /**
         * True while that handler runs, neither paused nor stopped.
         */
        var isEnabled: Boolean = false

        /**
         * True if history should always be filtered by title substring.
         * @return true if filter should be always applied.
         */
        open val isAlwaysFiltered: Boolean
            get() = false

        fun hasTitleFilter(): Boolean {
            return this.titleFilter != null
        }

        fun matchesTitleFilter(item: HistoryItem): Boolean {
            // Returns false when no filter is set.
            return this.titleFilter != null && item.title.contains(titleFilter as String)
        }

        /**
         * True if browser history is stored in multiple uris e.g. separate uri
         * for bookmarks and history in case of Chrome browser.
         * @return true if multiple uris scrapping technique should be used.
         */
        open val isMultiUri: Boolean
            get() = false

        abstract fun readItem(cursor: Cursor): HistoryItem

        open fun query(resolver: ContentResolver): Cursor? {
            return resolver.query(uri, projection, selection, null, sortOrder)
        }

        /**
         * Processes specified history item finally passing it to the visitor
         * object. Default implementation simply checks for title filter
         * substrings and suppress history item in case of match, while passing
         * it to the visitor object otherwise.

         * @param item
         * *            to be processed.
         * *
         * @param visitor
         * *            to receive the history item.
         */
        open fun process(item: HistoryItem, visitor: IProcessorVisitor) {
            // Relies on titleFilter being set; the cast throws if it is null. BrowserAosp sets it,
            // and the other browsers override process.
            if (!item.title.contains(titleFilter as String)) {
                visitor.onItem(item)
            }
        }

        /**
         * Called once at the end of browser history processing. Allows
         * subsequent call of [IProcessorVisitor.onComplete].
         * Default implementation simply proceeds with complete notification.

         * @param visitor
         * *            to be notified on completion.
         */
        open fun finish(visitor: IProcessorVisitor) {
            visitor.onComplete()
        }

        open fun trackMalicious(context: Context) {
            BrowserTrackingHelper.trackBlockPageShown(context, "malicious", "plugin_aosp")
        }

        open fun trackSafeBankingToast(context: Context) {
            BrowserTrackingHelper.trackToastShown(context, "safebankingtoast",
                    "plugin_aosp")
        }

        open fun reset() {
            // NOP
        }

        /**

         * Interface to be implemented by clients to [.process] the history items.
         */
        interface IProcessorVisitor {
            /**
             * Called to process this browser history item.

             * @param item
             * *            to be processed.
             */
            fun onItem(item: HistoryItem)

            /**
             * Called once all the history items have been processed (via the
             * [.onItem] call).
             */
            fun onComplete()
        }
    }

    /**
     * Chrome browser implementation of the browser provider.
     */
    class BrowserChrome(url: String) : SupportedBrowser(Uri.parse(url)) {

        /**
         * Holds the items sharing the newest date seen since the last reset.
         */
        private val history: LinkedList<HistoryItem> = LinkedList()
        private val projection2: Array<out String>?
        private val uris: Array<Uri>
        private val latestSortOrder: String

        init {
            projection = arrayOf(
                    BrowserQueries.columns[BrowserQueries.urlIndex],
                    BrowserQueries.columns[BrowserQueries.dateIndex])
            titleFilter = null
            selection = null
            // Fetches only the two newest rows.
            sortOrder = BrowserQueries.getColumnName("DATE") as String + " DESC limit 2"

            projection2 = arrayOf(BrowserQueries.columns[BrowserQueries.dateIndex])
            uris = arrayOf(this.uri, Uri.parse("content://com.android.chrome.browser/bookmarks"))
            latestSortOrder = BrowserQueries.getColumnName("DATE") as String + " DESC limit 1"
        }

        override val isMultiUri: Boolean
            get() = true

        /**
         * Column indexes follow the projection order: 0 is url, 1 is date.
         */
        override fun readItem(cursor: Cursor): HistoryItem {
            return HistoryItem(cursor.getString(0), null, cursor.getLong(1))
        }

        override fun query(resolver: ContentResolver): Cursor? {
            return resolver.query(selectUri(resolver), projection, selection, null, sortOrder)
        }

        /**
         * No onComplete is sent for this browser.
         */
        override fun finish(visitor: SupportedBrowser.IProcessorVisitor) {
            // NOP
        }

        /**
         * After clearing, the next processed item is treated as the newest.
         */
        override fun reset() {
            history.clear()
        }

        /**
         * Passes on only items at least as new as the stored ones. Dates 100 (url a), 100 (url b),
         * 90, 110 give pass, pass, drop, pass, and history ends as just the 110 item.
         */
        override fun process(item: HistoryItem, visitor: SupportedBrowser.IProcessorVisitor) {
            val current = if(!history.isEmpty()) history.first else null
            if (current == null) {
                visitor.onItem(item)
                history.add(item)
                return
            }
            if (current.date < item.date) {
                history.clear()
                visitor.onItem(item)
                history.add(item)
                return
            }
            if (current.date > item.date) {
                return
            }
            if (!history.contains(item)) {
                visitor.onItem(item)
                history.add(item)
            }
        }

        override val isAlwaysFiltered: Boolean
            get() = true

        override fun trackMalicious(context: Context) {
            BrowserTrackingHelper.trackBlockPageShown(context, "malicious", "plugin_chrome")
        }

        override fun trackSafeBankingToast(context: Context) {
            BrowserTrackingHelper.trackToastShown(context, "safebankingtoast",
                    "plugin_chrome")
        }

        /**
         * Bookmarks and history are stored in separate uris within the same
         * content provider, so the DATE field of each uri is queried to find
         * the one holding an item from the last 5 seconds.
         * @return uri where the latest history item was stored
         */
        private fun selectUri(resolver: ContentResolver): Uri {
            var cursor: Cursor? = null
            try {
                val current = System.currentTimeMillis()
                for (uri in uris) {
                    // The first uri in array order whose newest DATE lies within 5000 ms of now
                    // wins. With now at 20000, a date of 15000 qualifies and 14999 does not.
                    // Otherwise the constructor uri is used.
                    cursor = resolver.query(uri, projection2, null, null, latestSortOrder)
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            val date = cursor.getLong(0)
                            if (date >= current - 5000) {
                                return uri
                            }
                        }
                        cursor.close()
                    }
                }
                return this.uri
            } finally {
                // Closes the cursor that was still open when a uri was returned.
                cursor?.close()
            }
        }
    }

    /**
     * Browser provider that reads only the url column of the history.
     */
    class BrowserAospJB2 : SupportedBrowser(Uri.parse("content://com.sec.android.app.sbrowser.browser/history")) {

        init {
            projection = arrayOf(
                    BrowserQueries.columns[BrowserQueries.urlIndex])
            titleFilter = null
            selection = null
            sortOrder = BrowserQueries.getColumnName("DATE") as String + " DESC limit 1"
        }

        override val isAlwaysFiltered: Boolean
            get() = true

        override fun readItem(cursor: Cursor): HistoryItem {
            // Date is always 0 because the projection holds only the url column.
            return HistoryItem(cursor.getString(0), null, 0)
        }

        override fun finish(visitor: SupportedBrowser.IProcessorVisitor) {
            //NOP
        }

        override fun process(item: HistoryItem, visitor: SupportedBrowser.IProcessorVisitor) {
            // Every item is passed on, with no filtering or deduplication.
            visitor.onItem(item)
        }
    }

    /**
     * AOSP browser implementation of the browser provider.
     */
    class BrowserAosp @Throws(IllegalAccessException::class, NoSuchFieldException::class) constructor(context: Context) :
            // BOOKMARKS_URI is no longer public in the SDK, so it is read by reflection
            SupportedBrowser(Browser::class.java.getField("BOOKMARKS_URI").get(Browser::class.java) as Uri) {

        init {
            projection = arrayOf(
                    BrowserQueries.columns[BrowserQueries.titleIndex],
                    BrowserQueries.columns[BrowserQueries.urlIndex])

            // The filter is the ANDROID_ID in parentheses after a space, for example " (abc)".
            titleFilter = " (" + Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) + ")"

            // Excludes bookmark rows and rows whose title ends with titleFilter; each % is a LIKE
            // wildcard.
            selection = BrowserQueries.getColumnName("BOOKMARK") as String + " = 0" + " AND " +
                    BrowserQueries.columns[BrowserQueries.titleIndex] + " NOT LIKE \"%%%" + titleFilter + "\""
            sortOrder = null
        }

        override fun readItem(cursor: Cursor): HistoryItem {
            // Projection order is title at 0, url at 1.
            return HistoryItem(cursor.getString(1), cursor.getString(0), 0)
        }

        override val isAlwaysFiltered: Boolean
            get() = true
    }

    companion object {

        /**
         * Returns null when helperAppVersion is 1 and the package is not enabled, or when no
         * default browser is found.
         */
        fun create(context: Context, helperAppVersion: Int): BrowserItem? {
            // 1 selects the Chrome history provider
            if (1 == helperAppVersion) {
                if (DeviceIdentifier.isPackageEnabled(context, "com.android.chrome")) {
                    val apkVersion = DeviceIdentifier.getPackageVersionCode(context, "com.android.chrome")
                    var uri: String
                    // Version codes from 1 to 2163999 use the bookmarks uri; newer and
                    // non-positive codes use the history uri.
                    if (apkVersion < 2164000 && 0 < apkVersion) {
                        uri = "content://com.android.chrome.browser/bookmarks"
                    } else {
                        uri = "content://com.android.chrome.browser/history"
                    }

                    return BrowserItem(BrowserItem.BrowserChrome(uri))
                } else {
                    return null
                }

            } else {
                // Find the default browser
                val packageName = PackageUtility.getDefaultBrowser(context) ?: return null

                var browser: SupportedBrowser
                if ("com.sec.android.app.sbrowser" == packageName) {
                    browser = BrowserItem.BrowserAospJB2()
                } else {
                    // The reflective constructor can throw IllegalAccessException or
                    // NoSuchFieldException, which propagate out of create.
                    browser = BrowserItem.BrowserAosp(context)
                }
                return BrowserItem(browser)
            }
        }
    }

}
