/*
 * Manages a "skeleton" subdirectory of the app cache through one shared instance. Once the
 * directory holds 25 or more files, trimCache deletes in two steps. Files with a cached verdict
 * are kept only for the 10 with the latest expiry. Then, if fewer than 10 were removed, the files
 * without a verdict are cut to their 10 most recently modified.
 */
package app.core;

import android.content.Context;

import com.telteno.ufo.util.skeletonapk.SkeletonApkException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public final class SkeletonCache {
    private static SkeletonCache instance = null;
    private final String cacheName;
    private Context context;
    private final int keepCount;
    private final int maxTotalFiles;
    public String cacheDirPath;

    /**
     * ScannerService must already supply a context, since the path is built from its cache
     * directory. If ensureCacheDir throws, getInstance throws and instance stays null, so the next
     * call tries again.
     */
    private SkeletonCache() throws SkeletonApkException {
        this.cacheName = "SkeletonApkCache";
        this.keepCount = 10;
        this.maxTotalFiles = 25;
        this.context = ScannerService.getContext();
        this.cacheDirPath = "" + this.context.getCacheDir().getAbsolutePath() + "/skeleton/";
        ensureCacheDir();
    }

    public static synchronized SkeletonCache getInstance() throws SkeletonApkException {
        if (instance == null) {
            instance = new SkeletonCache();
        }
        return instance;
    }

    /**
     * Succeeds if the directory exists or can be created; otherwise throws with the IO code.
     */
    public final void ensureCacheDir() throws SkeletonApkException {
        File file = new File(this.cacheDirPath);
        if (file.exists() || file.mkdirs()) {
            return;
        }
        throw new SkeletonApkException(SkeletonApkBuilder.ErrorCode.IO, "Could not create cache directory");
    }

    public final synchronized void trimCache(File file) {
        final ScanResultCache scanResultCache = ScanResultCache.getInstance(this.context);
        File[] cachedFiles = new File(this.cacheDirPath).listFiles();
        if (cachedFiles != null && cachedFiles.length >= this.maxTotalFiles) {
            final ArrayList<File> files = new ArrayList<>();
            Collections.addAll(files, cachedFiles);
            // files with a cached verdict are moved from files to verdicts
            ArrayList verdicts = new ArrayList();
            Iterator<File> it = files.iterator();
            while (it.hasNext()) {
                // Each file's verdict is looked up in ScanResultCache by the file's name.
                CachedVerdict verdict = scanResultCache.get(it.next().getName());
                if (verdict != null) {
                    verdicts.add(verdict);
                    it.remove();
                }
            }
            Collections.sort(verdicts, new Comparator() {
                @Override
                public final int compare(Object first, Object second) {
                    CachedVerdict firstVerdict = (CachedVerdict) first;
                    CachedVerdict secondVerdict = (CachedVerdict) second;
                    return Long.valueOf(firstVerdict.expiresAt).compareTo(Long.valueOf(secondVerdict.expiresAt));
                }
            });
            // Example: 30 files with 18 verdicts gives removeCount 8, so the 8 earliest-expiring
            // verdict files go. Since 8 is below 10, the 12 files without a verdict are then
            // sorted and the 2 oldest are deleted.
            int removeCount = verdicts.size() - Math.min(10, verdicts.size());
            for (int i = 0; i < removeCount; i++) {
                CachedVerdict cachedVerdict = (CachedVerdict) verdicts.get(i);
                // The file is found by the verdict's hexId under the cache directory, and the file
                // passed in is not deleted in this step.
                File cachedFile = new File("" + this.cacheDirPath + cachedVerdict.hexId);
                if (cachedFile.exists() && !cachedFile.equals(file)) {
                    cachedFile.delete();
                }
            }
            if (removeCount < 10) {
                Collections.sort(files, new Comparator() {
                    @Override
                    public final int compare(Object first, Object second) {
                        File firstFile = (File) first;
                        File secondFile = (File) second;
                        return Long.valueOf(firstFile.lastModified()).compareTo(Long.valueOf(secondFile.lastModified()));
                    }
                });
                int size = files.size() - Math.min(10, files.size());
                for (int i = 0; i < size; i++) {
                    File oldFile = files.get(i);
                    if (oldFile.exists()) {
                        oldFile.delete();
                    }
                }
            }
        }
    }
}
