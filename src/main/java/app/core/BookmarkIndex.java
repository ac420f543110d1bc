/*
 * An insertion-ordered map from url to a string array; adding a url again replaces its value but
 * keeps its original position.
 */
package app.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The bookmarked pages of the Safe Browser: each page's url and title, kept under its url.
 */
public final class BookmarkIndex {
    public final Map<String, String[]> pages = new LinkedHashMap<>();
}
