package app.core;

import android.webkit.WebSettings;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The bookmarked pages of the Safe Browser: the page (url and title) bookmarked in each tab, kept
 * under the settings object of that tab's web view.
 */
public final class BookmarkIndex {
    public final Map<WebSettings, String[]> pages = new LinkedHashMap<>();
}
