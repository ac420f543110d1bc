/*
 * Names the two lists that the library can show.
 */
package app.core;

/**
 * The lists of the Safe Browser's library.
 */
public final class LibraryPanel {
    public enum Section {
        Bookmarks, History
    }
}
