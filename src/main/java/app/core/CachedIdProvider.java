/*
 * Helpers for labelling scanned items. getFileNameFromUri picks a name by URI scheme: a file URI
 * gives its path, and any other URI goes through a content resolver query. ellipsize shortens a
 * name to a fixed length. ellipsize accepts null, so it can take the result of getFileNameFromUri
 * directly even when that result is null.
 */
package app.core;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * File-name helpers for the scan progress display: the path behind a scanned item's URI, and a
 * name shortened to fit one line.
 */
public final class CachedIdProvider {
    /**
     * Longest name shown unshortened; longer ones keep their start and end around an ellipsis.
     */
    private static final int MAX_NAME_LENGTH = 40;

    private CachedIdProvider() {
    }

    /**
     * A file URI gives its path; a content URI gives the display name its provider reports, or
     * the last path segment when it reports none.
     */
    public static String getFileNameFromUri(Context context, Uri uri) {
        // Any scheme other than "file" goes through the resolver query.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = null;
        // A null cursor is handled like an empty one; only the first column of the first row is
        // read.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
        // getLastPathSegment may itself be null, which ellipsize turns into an empty text.
        return name != null ? name : uri.getLastPathSegment();
    }

    /**
     * Keeps names up to MAX_NAME_LENGTH as they are; e.g. a 60-character name becomes its first 19
     * and last 20 characters joined by "…". A null name gives an empty text.
     */
    public static String ellipsize(String name) {
        if (name == null) {
            return "";
        }
        if (name.length() <= MAX_NAME_LENGTH) {
            return name;
        }
        // Splits 40 into a tail of 20 and a head of 19, leaving one place for the ellipsis, so the
        // result is exactly MAX_NAME_LENGTH characters.
        int tail = MAX_NAME_LENGTH / 2;
        int head = MAX_NAME_LENGTH - tail - 1;
        return name.substring(0, head) + "\u2026" + name.substring(name.length() - tail);
    }
}
