/*
 * Holds a settable licence-file path and gives the path of the primary shared storage directory.
 */
package app.core;

import android.os.Environment;

/**
 * Where the app looks for files on shared storage.
 */
public final class StorageContext {
    /**
     * A licence file to read instead of searching for one; null searches the usual places.
     */
    public static String bypassFilePath = null;

    private StorageContext() {
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getPath();
    }
}
