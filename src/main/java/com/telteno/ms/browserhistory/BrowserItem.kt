/*
 * Builds one browser-specific strategy for reading the device's browser history through a
 * ContentResolver and turning each row into a HistoryItem. The companion factory picks the
 * strategy from the platform id and the installed or default browser, and wraps it in a
 * BrowserItem whose browser field callers use directly. Each strategy supplies the projection,
 * selection and sort order for its query, a parseItem that reads cursor columns in projection
 * order, and a process step that filters items before handing them to an IProcessorVisitor. The
 * Chrome strategy keeps state between calls to drop rows already seen; the others keep only their
 * query fields.
 */
package com.telteno.ms.browserhistory

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.Browser
import android.provider.Settings
import app.core.BrowserAccess
import app.core.DeviceInfo
import com.telteno.common.PackageUtility
import com.telteno.ms.tracking.BrowserTrackingHelper
import java.util.LinkedList

class BrowserItem private constructor(@JvmField internal val browser: BrowserItem.SupportedBrowser) {
    @SuppressLint("DefaultLocale")
    internal class HistoryItem(val url: String?, title: String?, val date: Long) {
        val title: String = title ?: ""

        override fun toString(): String {
            return String.format("url(%s) title(%s) date(%d)", this.url, this.title, this.date)
        }

        override fun hashCode(): Int {
            // Folds the 64-bit date into 32 bits by xoring its high and low halves, then mixes in
            // title and url with multiplier 31; a null url adds 0, matching equals, which treats
            // two null urls as equal.
            val i: Int = 31 + (this.date xor (this.date ushr 32)).toInt()
            return ((i * 31 + this.title.hashCode()) * 31) + (this.url?.hashCode() ?: 0)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other == null) {
                return false
            }
            if (javaClass != other.javaClass) {
                return false
            }
            // Items are equal only when date, title and url all match; Chrome's process relies on
            // this through history.contains to tell apart rows that share a date.
            val historyItem = other as HistoryItem
            if (this.date != historyItem.date) {
                return false
            }
            if (this.title != historyItem.title) {
                return false
            }
            if (this.url != historyItem.url) {
                return false
            }
            return true
        }
    }

    /**
     * Chrome strategy: its query reads url and date of the two newest rows from whichever URI
     * findLatestUri picks, and process keeps only rows that carry the newest date seen so far.
     */
    private class BrowserChrome(url: String) : SupportedBrowser("com.android.chrome", Uri.parse(url)) {
        /**
         * Holds only items sharing the newest date seen, so first gives that date; emptied by
         * clearHistory or when a newer item arrives.
         */
        private val history: LinkedList<HistoryItem>
        /**
         * Used only by findLatestUri to fetch the single newest row of each candidate URI.
         */
        private val latestSortOrder = (BrowserAccess.BrowserReflection.getBookmarkColumn("DATE") as String) + " DESC limit 1"
        private val projection2: Array<String>
        private val uris: Array<Uri>

        init {
            this.history = LinkedList()
            this.projection =
                arrayOf(BrowserAccess.BrowserReflection.historyProjection[BrowserAccess.BrowserReflection.historyProjectionUrlIndex],
                        BrowserAccess.BrowserReflection.historyProjection[BrowserAccess.BrowserReflection.historyProjectionDateIndex])
            this.titleFilter = null
            this.selection = null
            val builder = StringBuilder()
            builder.append(BrowserAccess.BrowserReflection.getBookmarkColumn("DATE") as String)
            builder.append(" DESC limit 2")
            this.sortOrder = builder.toString()
            this.projection2 =
                    arrayOf(BrowserAccess.BrowserReflection.historyProjection[BrowserAccess.BrowserReflection.historyProjectionDateIndex])
            // Candidate URIs, checked in this order by findLatestUri: the one passed to the
            // constructor first, then the bookmarks URI.
            this.uris = arrayOf(uri, Uri.parse("content://com.android.chrome.browser/bookmarks"))
        }

        override fun parseItem(cursor: Cursor): HistoryItem {
            // Column 0 is the url and column 1 the date, following projection; no title is read,
            // so the title is "".
            return HistoryItem(cursor.getString(0), null, cursor.getLong(1))
        }

        override fun isLimited(): Boolean {
            return true
        }

        override fun invalidatesCache(): Boolean {
            return true
        }

        override fun query(resolver: ContentResolver): Cursor? {
            // The URI lookup runs before every query, so successive scans may read different URIs.
            return resolver.query(findLatestUri(resolver), projection, selection, null, sortOrder)
        }

        override fun clearHistory() {
            this.history.clear()
        }

        /**
         * Trace: with history holding an item dated 100, an item dated 200 clears it and is passed
         * on; an item dated 150 is then dropped; another item dated 200 with a different url is
         * passed on and kept; that same item arriving again is dropped.
         */
        override fun process(item: HistoryItem, visitor: IProcessorVisitor) {
            // Get "Most Recent" item.
            var mostRecent: HistoryItem? = null
            if (!history.isEmpty()) {
                mostRecent = history.first
            }

            if (mostRecent == null) { // If currently no item exists then add one
                visitor.onItem(item)
                history.add(item)
            } else { // A most recent item exists, compare against it
                if (mostRecent.date < item.date) { // Check with "Most Recent", if we have a new item then it is no longer current so clear and replace.
                    history.clear()
                    visitor.onItem(item)
                    history.add(item)
                } else if (mostRecent.date > item.date) { // If it's older than the most recent then reject.
                } else if (!history.contains(item)) { // Same date: accept only items not seen yet.
                    visitor.onItem(item)
                    history.add(item)
                } else {
                }
            }
        }

        /**
         * Overrides the base finish, so the visitor's onFinished is never called for Chrome.
         */
        override fun finish(visitor: IProcessorVisitor) {}

        override fun reportMalicious(context: Context) {
            BrowserTrackingHelper.trackBlockPageShown(context, "malicious", "plugin_chrome")
        }

        override fun reportSafeBanking(context: Context) {
            BrowserTrackingHelper.trackToastShown(context, "safebankingtoast", "plugin_chrome")
        }

        // Returns the first URI whose newest entry is at most five seconds old, else the browser's own URI.
        private fun findLatestUri(resolver: ContentResolver): Uri {
            var cursor: Cursor? = null
            try {
                val now = System.currentTimeMillis()
                for (item: Uri in this.uris) {
                    cursor = resolver.query(item, this.projection2, null, null, this.latestSortOrder)
                    if (cursor != null) {
                        var dateOk = false
                        if (cursor.moveToFirst()) {
                            val dateVisited = cursor.getLong(0)
                            // Example: with now at 10000, a newest date of 6000 qualifies because
                            // 6000 >= 5000, while 4000 does not and the next URI is tried.
                            dateOk = dateVisited >= now - 5000
                        }
                        // Closed inside the loop so each pass frees its cursor before the next
                        // query; the finally block covers an exception thrown mid-pass.
                        cursor.close()
                        if (dateOk) {
                            return item
                        }
                    }
                }

                // Fallback when no candidate has a fresh entry or every query returned null.
                return uri
            } finally {
                cursor?.close()
            }
        }
    }

    /**
     * Strategy for the package com.sec.android.app.sbrowser: reads only the url of the newest row
     * and passes every parsed item on.
     */
    private class BrowserAospJB2 : SupportedBrowser("com.sec.android.app.sbrowser",
            Uri.parse("content://com.sec.android.app.sbrowser.browser/history")) {

        init {
            this.projection = arrayOf(BrowserAccess.BrowserReflection.historyProjection[BrowserAccess.BrowserReflection.historyProjectionUrlIndex])
            this.titleFilter = null
            this.selection = null
            val builder = StringBuilder()
            builder.append(BrowserAccess.BrowserReflection.getBookmarkColumn("DATE") as String)
            builder.append(" DESC limit 1")
            this.sortOrder = builder.toString()
        }

        override fun parseItem(cursor: Cursor): HistoryItem {
            // Date is fixed at 0 because only the url column is fetched.
            return HistoryItem(cursor.getString(0), null, 0)
        }

        override fun isLimited(): Boolean {
            return true
        }

        override fun process(item: HistoryItem, visitor: IProcessorVisitor) {
            visitor.onItem(item)
        }

        /**
         * Empty, so no onFinished callback happens for this strategy.
         */
        override fun finish(visitor: IProcessorVisitor) {}
    }

    /**
     * Strategy for AOSP-style browsers; the URI comes from reading the static BOOKMARKS_URI field
     * of android.provider.Browser by reflection, so a missing field makes the constructor throw.
     */
    private class BrowserAosp(context: Context, packageName: String) : SupportedBrowser(packageName,
            Browser::class.java.getField("BOOKMARKS_URI").get(Browser::class.java) as Uri) {

        init {
            this.projection = arrayOf(BrowserAccess.BrowserReflection.historyProjection[BrowserAccess.BrowserReflection.historyProjectionTitleIndex],
                    BrowserAccess.BrowserReflection.historyProjection[BrowserAccess.BrowserReflection.historyProjectionUrlIndex])
            // Suffix of the form " (<android_id>)" that updateEntry appends to titles of handled
            // rows; the selection and titleMatches use it to recognise those rows.
            this.titleFilter = StringBuilder(" (").append(Settings.Secure.getString(context.contentResolver,
                    "android_id")).append(")").toString()

            val builder = StringBuilder()
            builder.append(BrowserAccess.BrowserReflection.getBookmarkColumn("BOOKMARK") as String)
            builder.append(" = 0 AND ").append(BrowserAccess.BrowserReflection.historyProjection[BrowserAccess.BrowserReflection.historyProjectionTitleIndex])
            // The selection keeps non-bookmark rows whose title does not end with the suffix, so
            // rows already tagged drop out of later queries.
            builder.append(" NOT LIKE \"%%%").append(this.titleFilter).append("\"")
            this.selection = builder.toString()
            this.sortOrder = null
        }

        override fun isLimited(): Boolean {
            return true
        }

        override fun parseItem(cursor: Cursor): HistoryItem {
            // The projection puts the title at 0 and the url at 1, hence the swapped indices; the
            // date is 0.
            return HistoryItem(cursor.getString(1), cursor.getString(0), 0)
        }
    }

    /**
     * Base strategy; the four query fields are set in each subclass's init and read by the default
     * query and by BrowsingHistoryHandler.
     */
    internal abstract class SupportedBrowser(private val packageName: String, val uri: Uri) {
        internal var selection: String? = null
        internal var sortOrder: String? = null
        internal var projection: Array<String>? = null
        internal var titleFilter: String? = null

        fun hasTitleFilter() = this.titleFilter != null
        open fun isLimited() = false
        abstract fun parseItem(cursor: Cursor): HistoryItem
        /**
         * False whenever no filter is set; otherwise true if the title contains the suffix
         * anywhere.
         */
        fun titleMatches(item: HistoryItem) = this.titleFilter != null && item.title.contains(
                this.titleFilter!!)

        open fun clearHistory() {}
        open fun invalidatesCache() = false
        open fun query(resolver: ContentResolver): Cursor? {
            return resolver.query(this.uri, this.projection, this.selection, null, this.sortOrder)
        }

        /**
         * Requires a non-null titleFilter; only BrowserAosp uses this default, while the Chrome
         * and sbrowser strategies, whose filter is null, override it.
         */
        open fun process(item: HistoryItem, visitor: IProcessorVisitor) {
            if (!item.title.contains(this.titleFilter!!)) {
                visitor.onItem(item)
            }
        }

        /**
         * The default end-of-run step hands control back to the visitor, which for BrowserAosp
         * leads to every matching row being tagged.
         */
        open fun finish(visitor: IProcessorVisitor) {
            visitor.onFinished()
        }

        open fun reportMalicious(context: Context) {
            BrowserTrackingHelper.trackBlockPageShown(context, "malicious", "plugin_aosp")
        }

        open fun reportSafeBanking(context: Context) {
            BrowserTrackingHelper.trackToastShown(context, "safebankingtoast", "plugin_aosp")
        }

        internal interface IProcessorVisitor {
            fun onItem(item: HistoryItem)
            fun onFinished()
        }
    }

    companion object {

        @JvmStatic
        fun create(context: Context, platformId: Int): BrowserItem? {
            val chromePackage = "com.android.chrome"
            if (platformId == 1) {
                if (DeviceInfo.isPackageEnabled(context, chromePackage)) {
                    var chromeHistoryUri = "content://com.android.chrome.browser/history"

                    val chromeVersion = DeviceInfo.getPackageVersionCode(context, chromePackage)
                    // Older Chrome builds are read through the bookmarks URI
                    if (chromeVersion < 2164000 && chromeVersion > 0) {
                        chromeHistoryUri = "content://com.android.chrome.browser/bookmarks"
                    }

                    val browser = BrowserChrome(chromeHistoryUri)
                    return BrowserItem(browser)
                }
            } else {
                val packageName = PackageUtility.getDefaultBrowser(context)
                if (packageName != null) {
                    var browser: SupportedBrowser
                    if ("com.sec.android.app.sbrowser" == packageName) {
                        browser = BrowserAospJB2()
                    } else {
                        browser = BrowserAosp(context,
                                if ("com.google.android.browser" == packageName)
                                    "com.google.android.browser"
                                else
                                    "com.android.browser")
                    }
                    return BrowserItem(browser)
                }
            }
            return null
        }
    }
}
