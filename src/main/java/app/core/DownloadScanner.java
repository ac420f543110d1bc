/*
 * Watches MediaStore's external files for changes and scans any file in the public Downloads
 * folder that is new or has changed since the last snapshot. setWatching(true) registers the
 * observer and submits run(), which records each file's path and lastModified time as the
 * baseline. Each onChange schedules a rescan on the same single-thread executor; the rescan
 * compares the folder against the map, asks the AntiVirusController to check each file that
 * differs, and then replaces the map. A single shared instance comes from getInstance.
 */
package app.core;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class DownloadScanner extends ContentObserver implements Runnable {
    private final Context context;
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> pendingScan;
    Map<String, Long> lastModifiedByPath;
    private static DownloadScanner instance;

    public static synchronized DownloadScanner getInstance() {
        if (instance == null) {
            instance = new DownloadScanner();
        }
        return instance;
    }

    private DownloadScanner() {
        // Without a handler, onChange is delivered on a binder thread instead of a looper.
        super(null);
        context = MobileSecurityApplication.getAppContext();
    }

    public final synchronized void setWatching(boolean watching) {
        if (watching) {
            Uri uri = MediaStore.Files.getContentUri("external");
            context.getContentResolver().registerContentObserver(uri, true, this);
            if (executor == null) {
                executor = Executors.newSingleThreadScheduledExecutor();
            }
            // The baseline runs on the executor thread, ahead of any rescan queued after it.
            executor.submit(this);
        } else {
            context.getContentResolver().unregisterContentObserver(this);
            if (executor != null) {
                // shutdownNow interrupts running work; the executor is cleared so the next
                // setWatching or onChange creates a new one.
                executor.shutdownNow();
                executor = null;
            }
        }
    }

    @Override
    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
        final DownloadScanner scanner = this;
        long delay = 0;
        // Debounce: if the previous rescan has not finished, it is cancelled without interrupting
        // it and the new one waits 1000 ms; if no rescan is pending, the new one starts at once.
        if (pendingScan != null && !pendingScan.isDone()) {
            pendingScan.cancel(false);
            delay = 1000;
        }
        // Debounce: rescan the downloads folder and scan files that are new or modified
        pendingScan = executor.schedule(new Runnable() {
            @Override
            public final void run() {
                AntiVirusController controller;
                File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
                Map<String, Long> updatedMap = new HashMap<String, Long>();
                if (files != null) {
                    for (File file : files) {
                        String absolutePath = file.getAbsolutePath();
                        // Relies on run() having set lastModifiedByPath. A path missing from the
                        // map or with a different lastModified is checked, and the check's result
                        // is not used.
                        if (!scanner.lastModifiedByPath.containsKey(absolutePath) || ((Long) scanner.lastModifiedByPath.get(absolutePath)).longValue() != file.lastModified()) {
                            controller = ProtectionManager.getInstance().antiVirusController;
                            if (controller != null) {
                                controller.isFileClean(absolutePath);
                            }
                        }
                        // Every listed file goes into the new map, so files deleted since the last
                        // pass drop out of the map.
                        updatedMap.put(absolutePath, Long.valueOf(file.lastModified()));
                    }
                }
                scanner.lastModifiedByPath = updatedMap;
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    @Override
    public final void onChange(boolean selfChange, Uri uri) {
        // The two-argument callback ignores the uri and rescans the whole folder.
        onChange(selfChange);
    }

    @Override
    public final void run() {
        // listFiles returns null when the folder is missing or unreadable, which leaves the
        // baseline empty.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        lastModifiedByPath = new HashMap();
        if (files != null) {
            for (File file : files) {
                lastModifiedByPath.put(file.getAbsolutePath(), Long.valueOf(file.lastModified()));
            }
        }
    }
}
