/*
 * Watches one browser's history provider and turns each change into work on a dedicated worker
 * thread. The observer callback and the constructor post messages to HistoryChangeProcessor, which
 * queries rows through the BrowserItem strategy and stores those the requester accepts in a Cache
 * keyed by url. Callers then use processUrl to take an entry out, tag its title when the strategy
 * has a title filter, and learn whether a reset applies. The cache and lastUrl are guarded by the
 * cache's monitor, while the processor's state is mirrored to BrowserHistory as a numeric UI
 * state.
 */
package com.telteno.ms.browserhistory

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.database.DatabaseUtils
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.os.SystemClock
import app.core.BrowserAccess
import app.core.ProtectionFeature

internal class BrowsingHistoryHandler(private val context: Context,
                                      private val requester: IRequester,
                                      private val browser: BrowserItem,
                                      val history: BrowserHistory) : ContentObserver(null) {
    internal enum class EState {
        STATE_PROCESSING, STATE_RESET, STATE_IDLE, STATE_CLEAR_HISTORY;
    }

    companion object {
        const val MSG_HISTORY_CHANGED = 1
        const val MSG_HISTORY_PROCESSING_FINISHED = 2
        const val MSG_CLEAR_HISTORY = 3
        const val MSG_FULL_SCAN = 4
        const val MSG_RESET_HISTORY = 5
        const val MSG_CLEAR_PREVIOUS = 6
    }

    private val cache = Cache()
    val processor = HistoryChangeProcessor()
    private var lastUrl: String? = null

    val resolver: ContentResolver = context.contentResolver

    init {
        this.processor.schedule(MSG_FULL_SCAN)
        // Registered with descendants included, so changes under the history URI also trigger
        // onChange; the full scan is queued before this.
        this.resolver.registerContentObserver(this.browser.browser.uri, true, this)
    }

    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        // The observer has no handler, so the work is only queued here; repeated changes collapse
        // into one pending message through schedule.
        this.processor.schedule(MSG_HISTORY_CHANGED)
    }

    /**
     * Example: with lastUrl "a", processUrl("a", true) on a cached, untagged AOSP entry tags its
     * title, sets visits to -1 and returns true, unless parental control is enabled, which always
     * forces false; a url that is not cached returns false.
     */
    fun processUrl(url: String, reset: Boolean): Boolean {
        var reset = reset
        synchronized(cache) {
            val entry = cache.remove(url)
            if (entry == null) { // Not in cache, ignore
                reset = false
            } else if (this.browser.browser.hasTitleFilter()) {
                if (!this.browser.browser.titleMatches(entry)) {
                    updateEntry(entry, reset)
                }

                // True only when the entry is the first item of the latest scan and the caller
                // asked for a reset; without a title filter the caller's reset passes through
                // unchanged once the url is found.
                reset = if (entry.url != this.lastUrl || !reset) false else true
            }

            if (ProtectionFeature.PARENTAL_CONTROL.isEnabled(this.context)) {
                reset = false
            }

            // For Chrome a reset empties the cache, dropping the remaining entries, so the
            // finished message below is then scheduled.
            if (reset && this.browser.browser.invalidatesCache()) {
                this.cache.clear()
            }

            // Signals the worker once every cached url has been handled.
            if (this.cache.isEmpty()) {
                this.processor.schedule(MSG_HISTORY_PROCESSING_FINISHED)
            }
        }

        return reset
    }

    /**
     * Appends the filter suffix to the title and, when asked, sets visits to -1 on the row whose
     * url equals the escaped item url; the suffixed title makes the AOSP selection skip that row
     * afterwards.
     */
    private fun updateEntry(item: BrowserItem.HistoryItem, updateVisits: Boolean) {
        val values = ContentValues()
        val builder = StringBuffer()
        builder.append(item.title).append(this.browser.browser.titleFilter)
        values.put(BrowserAccess.BrowserReflection.historyProjection[BrowserAccess.BrowserReflection.historyProjectionTitleIndex],
                builder.toString())
        builder.setLength(0)
        if (updateVisits) {
            values.put(BrowserAccess.BrowserReflection.historyProjection[BrowserAccess.BrowserReflection.historyProjectionVisitsIndex], -1)
        }

        builder.append(
                BrowserAccess.BrowserReflection.historyProjection[BrowserAccess.BrowserReflection.historyProjectionUrlIndex]).append(
                "=").append(DatabaseUtils.sqlEscapeString(item.url))
        this.resolver.update(this.browser.browser.uri, values, builder.toString(), null)
    }

    /**
     * Per-url map of items waiting for processUrl; a second item with the same url replaces the
     * first. The synchronized methods lock the Cache itself, the same monitor the outer code takes
     * with synchronized(cache), so compound steps stay atomic.
     */
    inner class Cache() {
        private val entries = HashMap<String?, BrowserItem.HistoryItem>()

        @Synchronized
        fun clear() {
            entries.clear()
        }

        @Synchronized
        fun isEmpty(): Boolean {
            return entries.isEmpty()
        }

        @Synchronized
        fun put(historyItem: BrowserItem.HistoryItem) {
            entries.put(historyItem.url, historyItem)
        }

        @Synchronized
        fun remove(url: String?): BrowserItem.HistoryItem? {
            return entries.remove(url)
        }
    }

    /**
     * Runs all history work on its own HandlerThread, so queries and updates happen one at a time,
     * and serves as the visitor the strategies call back.
     */
    internal inner class HistoryChangeProcessor() : Handler.Callback, BrowserItem.SupportedBrowser.IProcessorVisitor {
        private val lock: Any = Object()
        private var pending: Boolean = false
        /**
         * Read in handleMessage on the worker thread and written under lock in setState.
         */
        private var state: EState = EState.STATE_IDLE
        private val thread: HandlerThread = HandlerThread("browser worker")

        private val workerHandler: Handler

        init {
            this.thread.start()
            this.workerHandler = Handler(thread.looper, this)
        }

        /**
         * Removing earlier copies of the same message keeps at most one of each pending; a clear
         * request drops every pending message so that it runs next.
         */
        fun schedule(what: Int) {
            if (what == MSG_CLEAR_HISTORY) {
                this.workerHandler.removeCallbacksAndMessages(null)
            } else {
                this.workerHandler.removeMessages(what)
            }

            val msg: Message = this.workerHandler.obtainMessage(what, 0, 0)
            this.workerHandler.sendMessage(msg)
        }

        private fun setState(state: EState) {
            synchronized(this.lock) {
                this.state = state
                val history = this@BrowsingHistoryHandler.history
                if (history != null) {
                    // Mapping: RESET 0, IDLE 1, PROCESSING 2, CLEAR_HISTORY 3; the second argument
                    // is a row count, 0 here.
                    var uiState = 1

                    when (state) {
                        BrowsingHistoryHandler.EState.STATE_RESET -> uiState = 0
                        BrowsingHistoryHandler.EState.STATE_PROCESSING -> uiState = 2
                        BrowsingHistoryHandler.EState.STATE_CLEAR_HISTORY -> uiState = 3
                        else -> {}
                    }
                    history.dispatchState(uiState, 0)
                }
            }
        }

        override fun handleMessage(msg: Message): Boolean {
            when (msg.what) {
                MSG_CLEAR_PREVIOUS -> {
                    val item = browser
                    setState(EState.STATE_CLEAR_HISTORY)

                    // 14 * 24 * 60 * 60 * 1000 is 1,209,600,000 ms, which fits in Int before
                    // widening, so rows dated more than fourteen days ago are deleted.
                    val beforeTime = System.currentTimeMillis() - 14 * 24 * 60 * 60 * 1000
                    resolver.delete(browser.browser.uri,
                            (BrowserAccess.BrowserReflection.getBookmarkColumn("DATE") as String) + " < ?",
                            arrayOf<String>(beforeTime.toString()))

                    BrowserHistory.releaseOne()
                    schedule(MSG_HISTORY_PROCESSING_FINISHED)
                    return true
                }

                MSG_HISTORY_CHANGED -> {
                    // A change that arrives while not idle is only recorded, and the tail below
                    // replays it.
                    if (this.state == EState.STATE_IDLE) {
                        setState(EState.STATE_PROCESSING)
                        processCursor()
                    } else {
                        this.pending = true
                    }
                }

                // Falls through to the tail, which either runs a recorded change or returns to
                // idle.
                MSG_HISTORY_PROCESSING_FINISHED -> {}

                MSG_CLEAR_HISTORY -> {
                    // Drops pending work and stops the worker thread, so messages sent afterwards
                    // are not handled.
                    workerHandler.removeCallbacksAndMessages(null)
                    thread.quit()
                    browser.browser.clearHistory()
                    return true
                }

                MSG_FULL_SCAN -> {
                    // Returns directly, so the tail that would return the state to idle or replay
                    // a pending change does not run.
                    setState(EState.STATE_IDLE)
                    processCursor()
                    return true
                }

                MSG_RESET_HISTORY -> {
                    // For BrowserAosp this calls onFinished and tags every matching row; the
                    // Chrome and sbrowser strategies do nothing here.
                    browser.browser.finish(this)
                    schedule(MSG_HISTORY_PROCESSING_FINISHED)
                    return true
                }

                else -> return false
            }

            // Tail shared by MSG_HISTORY_CHANGED and MSG_HISTORY_PROCESSING_FINISHED.
            if (this.pending) {
                setState(EState.STATE_PROCESSING)
                this.pending = false
                processCursor()
            } else {
                setState(EState.STATE_IDLE)
            }
            return true
        }

        private fun processCursor() {
            var cursor: Cursor? = null
            var count = 0
            val now = SystemClock.elapsedRealtime()

            try {
                // A null cursor returns early, but the finally block still runs and may post the
                // finished message.
                cursor = browser.browser.query(resolver)
                if (cursor == null) {
                    return
                } else {
                    synchronized(cache) {
                        // Cleared so that onItem records the first item of this scan as lastUrl;
                        // with Chrome's descending order that is the newest row.
                        lastUrl = null
                    }

                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast) {
                            browser.browser.process(browser.browser.parseItem(cursor), this)
                            count++
                            cursor.moveToNext()
                        }
                    }
                }
            } finally {
                cursor?.close()

                // If nothing was cached, or the requester rejected every item, the finished
                // message is posted at once.
                if (cache.isEmpty()) {
                    schedule(MSG_HISTORY_PROCESSING_FINISHED)
                }
            }
        }

        override fun onFinished() {
            // Re-queries with the strategy's selection and no sort order, and tags each row's
            // title through updateEntry without touching visits.
            setState(EState.STATE_RESET)
            var count = 0
            var cursor: Cursor? = null
            try {
                val now = SystemClock.elapsedRealtime()
                cursor = resolver.query(browser.browser.uri, browser.browser.projection,
                        browser.browser.selection, null, null)
                if (cursor == null) {
                    return
                } else {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast) {
                            val historyItem = browser.browser.parseItem(cursor)
                            updateEntry(historyItem, false)
                            count++
                            if ((count % 14) == 0) {
                                val history = this@BrowsingHistoryHandler.history
                                if (history != null) {
                                    history.dispatchState(0, count)
                                }
                                if (workerHandler.hasMessages(MSG_CLEAR_HISTORY)) {
                                    break
                                }
                            }
                            cursor.moveToNext()
                        }
                    }
                }
            } finally {
                cursor?.close()
            }
        }

        override fun onItem(item: BrowserItem.HistoryItem) {
            synchronized(cache) {
                // lastUrl is the first item handed over in a scan, even if the requester rejects
                // it just below.
                if (lastUrl == null) {
                    lastUrl = item.url
                }
                cache.put(item)
            }

            // The requester is asked outside the lock, so processUrl can briefly find an item that
            // is removed right after because it was rejected.
            if (!requester.accepts(item.url)) {
                synchronized(cache) {
                    cache.remove(item.url)
                }
            }
        }
    }

    interface IRequester {
        fun accepts(item: String?): Boolean
    }
}
