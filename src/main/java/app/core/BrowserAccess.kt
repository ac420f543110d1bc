/*
 * Reads history projection constants and bookmark column values from android.provider.Browser
 * through reflection. Every property getter repeats the lookup on each access and throws if the
 * named field does not exist, so callers should not assume the values are cached.
 */
package app.core

import android.provider.Browser

@Suppress("UNCHECKED_CAST")
class BrowserAccess {

    companion object BrowserReflection {
        val historyProjection: Array<String>
            get() = Browser::class.java.getField("HISTORY_PROJECTION").get(Browser::class.java) as Array<String>
        val historyProjectionTitleIndex: Int
            get() = Browser::class.java.getField("HISTORY_PROJECTION_TITLE_INDEX").get(Browser::class.java) as Int
        val historyProjectionUrlIndex: Int
            get() = Browser::class.java.getField("HISTORY_PROJECTION_URL_INDEX").get(Browser::class.java) as Int
        val historyProjectionDateIndex: Int
            get() = Browser::class.java.getField("HISTORY_PROJECTION_DATE_INDEX").get(Browser::class.java) as Int
        val historyProjectionVisitsIndex: Int
            get() = Browser::class.java.getField("HISTORY_PROJECTION_VISITS_INDEX").get(Browser::class.java) as Int

        /**
         * Loads the nested BookmarkColumns class by its binary name, with a dollar sign before the
         * inner class, and reads a static field, which is why the receiver passed to get is null.
         */
        fun getBookmarkColumn(column: String): Any = Class.forName("${Browser::class.java.name}\$BookmarkColumns").getField(column).get(null)
    }

}
