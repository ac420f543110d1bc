/*
 * Queues removal work under ids from one atomic counter, and runs each job in executeTask, which
 * dispatches on the code returned by the job's execute. A DeletePathJob marks the stored record of
 * a package or path as removed once it no longer exists. A TimedTask sets an infection's filtered
 * flag. A ListedTask walks stored infection rows and removes each package or file through
 * removeRecord, which requests a package uninstall or tries the File API, then the Storage Access
 * Framework, then MediaStore. Counts, per-file results and completion are broadcast to the
 * IScanObserver listeners. The count and jobRunning fields let sendStatusTo replay progress to a
 * listener that registers during a batch.
 */
package app.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Queues and runs jobs that remove packages, files and stored records, reporting progress to the
 * registered listeners.
 */
public final class RemovalHandler extends TaskWorker {
    /**
     * Number of items in the batch job currently running. It is sent to listeners at the start and
     * replayed by sendStatusTo.
     */
    private int count;

    /**
     * True only while executeTask is running a ListedTask; sendStatusTo reports the count only
     * when this is set.
     */
    private boolean jobRunning = false;

    /**
     * Starts at 1 so every real job id is positive, and the 0 returned by enqueueDeletePath for a
     * null path cannot be mistaken for a job.
     */
    private AtomicLong nextJobId = new AtomicLong(1);

    private final RemoteCallbackList<IScanObserver> callbacks;

    public RemovalHandler(Scheduler notif, ScanStore scanStore, RemoteCallbackList<IScanObserver> listCallbacks) {
        super(notif, "RemovalHandler", scanStore);
        this.callbacks = listCallbacks;
    }

    /**
     * Queues the request and clears the inherited stopped flag under this object's lock. A null
     * path is rejected with id 0 and nothing is queued.
     */
    public final long enqueueDeletePath(String filepath, boolean isPackage, boolean force) {
        if (filepath == null) {
            return 0L;
        }
        QueuedTask job = new DeletePathJob(nextJobId.getAndIncrement(), filepath, isPackage, force);
        this.queue.add(job);
        synchronized (this) {
            this.stopped = false;
        }
        return job.id;
    }

    /**
     * The queued TimedTask is handled in executeTask by writing its filtered flag for its
     * infection id into the store.
     */
    public final long enqueueUninstall(long days, boolean flagged) {
        QueuedTask job = new app.core.TimedTask(nextJobId.getAndIncrement(), days, flagged);
        this.queue.add(job);
        synchronized (this) {
            this.stopped = false;
        }
        return job.id;
    }

    /**
     * The queued ListedTask is handled as a batch in executeTask, which either runs one query over
     * all its items or one query per path, depending on its enabled flag.
     */
    public final long enqueueBatchDelete(boolean full, List<String> paths) {
        QueuedTask job = new app.core.ListedTask(nextJobId.getAndIncrement(), full, paths);
        this.queue.add(job);
        synchronized (this) {
            this.stopped = false;
        }
        return job.id;
    }

    /**
     * A package counts as present if PackageManager knows its name, and a plain path if the file
     * exists. For example, an uninstalled package name throws NameNotFoundException, so this
     * returns true.
     */
    private static boolean isPathMissing(String filepath, boolean isPackage) {
        boolean exists = true;
        if (isPackage) {
            try {
                app.core.ScannerService.getContext().getPackageManager().getApplicationInfo(filepath, 0);
            } catch (PackageManager.NameNotFoundException e) {
                exists = false;
            }
        } else {
            File file = new File(filepath);
            exists = file.exists();
        }
        return !exists;
    }

    /**
     * The checks run in a fixed order: first the batch branch, then one if/else chain for
     * path-removal and filter jobs. execute is called again for each comparison, and each
     * comparison selects by the job's fixed code.
     */
    @Override
    protected final void executeTask(QueuedTask job) {
        if (job.execute() == 443312) {
            // Set before the count is broadcast, so a listener that registers mid-batch gets the
            // count from sendStatusTo.
            jobRunning = true;
            ListedTask klu = (ListedTask) job;
            Cursor c;
            if (klu.enabled) {
                // A single cursor covers every listed item, so every matching row is removed and
                // the reported count is the number of rows.
                c = this.resultSink.queryInfections(klu.items);
                count = c.getCount();
                notifyCount(count);
                if (c.moveToFirst()) {
                    do {
                        removeRecord(c);
                    } while (c.moveToNext());
                }
                c.close();
            } else {
                // Here the count is the number of paths, not rows, and only the first stored row
                // found for each path is removed.
                count = klu.items.size();
                notifyCount(count);
                for (String filepath : (klu.items == null ? (List<String>)null : klu.items)) {
                    c = this.resultSink.queryInfectionsFor(filepath);
                    if (c.moveToFirst()) {
                        this.removeRecord(c);
                    }
                    c.close();
                }
            }
            // Tells every listener the batch has finished; it does not stop the worker.
            stop();
            jobRunning = false;
        }
        if (job.execute() == 443311) {
            DeletePathJob klujob = (DeletePathJob) job;
            String filepath = klujob.path;
            // The store is changed only when the target is already gone. A path that still exists
            // leaves its record untouched.
            boolean killJob = isPathMissing(filepath, klujob.isPackage);
            if (killJob) {
                // Packages are marked through markPackageRemoved. Other paths use markPathRemoved
                // when forced and markFileRemoved otherwise.
                if (klujob.isPackage) {
                    this.resultSink.markPackageRemoved(filepath);
                } else if (klujob.forceDelete) {
                    this.resultSink.markPathRemoved(filepath);
                } else {
                    this.resultSink.markFileRemoved(filepath);
                }
            }
        } else if (job.execute() == 553311) {
            TimedTask klujob = (TimedTask) job;
            resultSink.setInfectionFiltered(klujob.infectionId, klujob.filtered);
        }
    }

    // Removes the package or file of one stored record and reports the outcome to the listeners
    private void removeRecord(Cursor c) {
        // The path, the package flag (1 means package) and the package name come from the columns
        // c2, c8 and c3 of the current cursor row.
        String filePath = c.getString(c.getColumnIndex("c2"));
        boolean isPackage = (c.getInt(c.getColumnIndex("c8")) == 1 ? true : false);
        String packageName = c.getString(c.getColumnIndex("c3"));

        // delete the file
        boolean success = false;

        // Result code sent to listeners. It stays 3 when every attempt fails, becomes 2 after an
        // uninstall request, becomes 4 when no SAF document matched on API 21 or later, and
        // becomes 1 once the file is gone.
        int broadcastResult = 3;

        // Is it an APK?
        if (isPackage) {
            // This only opens the system uninstall screen and returns. The record is not marked
            // removed here, and code 2 is sent whatever the user chooses.
            requestPackageUninstall(packageName);
            broadcastResult = 2;

        } else {
            // Use File API
            File file = new File(filePath);
            // Assume success if file already does not exist
            if (!file.exists()) {
                // A file that is already missing counts as removed, so its record is marked and
                // code 1 is sent.
                success = true;
            } else {
                file.canWrite();
                try {
                    // File.delete reports most failures by returning false; a SecurityException is
                    // treated the same way.
                    success = file.delete();
                } catch (SecurityException e) {
                    success = false;
                }
            }
            // Use the Storage Access Framework if File API access failed
            if (Build.VERSION.SDK_INT >= 19 && !success) {
                DocumentFile safFile = findSafDocument(app.core.ScannerService.getContext(), file);
                if (safFile != null) {
                    safFile.getName();
                    success = safFile.delete();
                } else if (Build.VERSION.SDK_INT >= 21) {
                    // Could not find a matching SAF document
                    broadcastResult = 4;
                }
            }
            // All: Try to remove if media
            if (!success) {
                // The return value of deleteMediaFile is not used. Success is judged only by
                // whether the file still exists afterwards.
                deleteMediaFile(app.core.ScannerService.getContext(), file.getAbsolutePath());
                success = (file.exists() == false);
            }

            if (success) {
                // The record is marked only on success. On failure the store is unchanged, and
                // listeners receive 3 or 4.
                resultSink.markFileRemoved(filePath);
                broadcastResult = 1;
            }
        }
        notifyFileResult(filePath, broadcastResult);
    }

    /**
     * Finds the document for a file through the persisted tree-URI grants. The file's path is made
     * relative to its volume root and split into elements. Each grant whose decoded path is a
     * prefix of those elements is descended with findFile, one element at a time. The first grant
     * that reaches a non-directory wins; otherwise, or if the canonical path cannot be read, the
     * result is null.
     */
    private static DocumentFile findSafDocument(Context context, File target) {
        // Determine the root of this volume the file resides on and construct a path relative to it
        String volRoot = app.core.StorageVolume.findMountRoot(target).getPath();
        String filePathNice;
        DocumentFile ret = null;

        try {
            filePathNice = target.getCanonicalPath();
        } catch (IOException e) {
            return ret;
        }
        // The +1 skips the slash after the volume root. For example "/storage/sd/DCIM/a.jpg" under
        // the root "/storage/sd" gives the elements [DCIM, a.jpg]. split takes a regex, and the
        // escaped slash matches a literal '/'.
        String pathElem[] = filePathNice.substring(volRoot.length() + 1).split("\\/"); // Note regex!

        // We find the appropriate URI and the level in the directory hierarchy from
        // which we start navigating down the directory structure
        List<UriPermission> permList = context.getContentResolver().getPersistedUriPermissions();

        permList.size();

        for (UriPermission perm : permList) {
            String folString = perm.getUri().toString();
            ret = DocumentFile.fromTreeUri(context, perm.getUri());
            // A tree URI ending in the encoded colon %3A is granted at the volume root, so the
            // descent starts at the first path element.
            boolean atVolumeRoot = folString.endsWith("%3A");

            // Path relative to the base root, after the %3A part
            String path = Uri.decode(folString.substring(folString.indexOf("%3A") + 3));
            int uriDirStart = 0; // Start at the specified dir
            if (!atVolumeRoot) {
                // Skip the subdirectories already covered by the URI
                String[] uriElem = path.split("\\/");
                uriDirStart = uriElem.length;
                if (!startsWithElements(pathElem, uriElem)) {
                    continue;
                }
            }
            for (int uz = uriDirStart; uz < pathElem.length; uz++) {
                String path1 = pathElem[uz];
                // The descent stops at the first element that cannot be found. ret is then a
                // directory, so this grant is passed over.
                DocumentFile docTmpDir = ret.findFile(path1);
                if (docTmpDir == null) {
                    break;
                }
                docTmpDir.getName();
                ret = docTmpDir;
            }

            // Found location
            if (!ret.isDirectory()) {
                ret.getName();
                return ret;
            }
        }
        return null;
    }

    /**
     * Case-sensitive, element-by-element prefix test. [DCIM] against [DCIM, a.jpg] is true; a
     * prefix longer than the path is false.
     */
    private static boolean startsWithElements(String[] pathElem, String[] prefix) {
        if (prefix.length > pathElem.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (!prefix[i].equals(pathElem[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up or creates the MediaStore row for the path, updates it and then deletes it. Any
     * provider failure is swallowed. The result is true only if the delete reports at least one
     * row; the caller ignores it and checks the file itself.
     */
    private static boolean deleteMediaFile(Context context, String filePath) {
        // Use media content provider interface
        Uri media;
        media = findOrInsertMediaUri(context, filePath);
        boolean retExtApi = false;

        if (media != null) {
            try {
                ContentResolver resolver = context.getContentResolver();
                ContentValues mtv = new ContentValues();
                mtv.put(MediaStore.Files.FileColumns.MEDIA_TYPE, 1); // MEDIA_TYPE_IMAGE
                resolver.update(media, mtv, null, null);
                if (resolver.delete(media, null, null) > 0) {
                    retExtApi = true;
                }
            } catch (Throwable t) { // Failures of the media provider are ignored
            }
        }
        return retExtApi;
    }

    /**
     * Returns the content URI of the first MediaStore Files row whose DATA column equals the path,
     * inserting a new row for the path when none exists. A null resolver gives null. If the query
     * returns no cursor, the generic external Files URI assigned before the query is returned
     * unchanged.
     */
    private static Uri findOrInsertMediaUri(Context ctx, String filePath) {
        ContentResolver cr = ctx.getContentResolver();
        Uri media;

        if (cr == null) {
            media = null;
        } else {
            // Query first, insert the file if the provider does not know it
            media = MediaStore.Files.getContentUri("external");
            String[] pro = { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA };
            String sel = MediaStore.Files.FileColumns.DATA + " = ? ";
            String[] selArgs = { filePath };
            String sOrd = MediaStore.Files.FileColumns._ID;
            // Sorting by _ID makes "first" the row with the lowest id when several rows share the
            // path.
            Cursor curImg = cr.query(media, pro, sel, selArgs, sOrd);

            if (curImg != null) {
                try {
                    if (curImg.getCount() > 0) {
                        curImg.moveToFirst();
                        filePath.equals(curImg.getString(curImg.getColumnIndex(MediaStore.Files.FileColumns.DATA)));
                        // Use the first one
                        media = MediaStore.Files.getContentUri("external",
                                curImg.getLong(curImg.getColumnIndex(MediaStore.Files.FileColumns._ID)));
                    } else {
                        ContentValues cv = new ContentValues();
                        cv.put(MediaStore.Files.FileColumns.DATA, filePath);
                        Uri insertUri = MediaStore.Files.getContentUri("external");
                        media = cr.insert(insertUri, cv);
                    }
                } finally {
                    curImg.close();
                }
            }
        }
        return media;
    }

    private static void requestPackageUninstall(String packageName) {
        // Builds a "package:<name>" URI for ACTION_DELETE, the standard system uninstall request.
        Uri pkgUri = Uri.fromParts("package", packageName, null);
        Intent intent = new Intent(Intent.ACTION_DELETE, pkgUri);
        // FLAG_ACTIVITY_NEW_TASK is required for startActivity from a context that is not an
        // Activity. The other flags keep the screen out of recents and history.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        intent.addFlags(flags);
        app.core.ScannerService.getContext().startActivity(intent);
    }

    @Override
    protected final void prepareTask(QueuedTask job) { }

    @Override
    protected final void finishTask(QueuedTask job) { }

    @Override
    protected final void onStop() { }

    /**
     * Sends onRemovalFinished to every listener. A listener whose process has died throws
     * RemoteException, which is ignored.
     */
    private synchronized void stop() {
        if (this.callbacks != null) {
            synchronized (this.callbacks) {
                // beginBroadcast returns the listener count and items are read from the last index
                // down. finishBroadcast must follow every beginBroadcast, and RemoteCallbackList
                // allows only one broadcast at a time, which the lock on callbacks ensures.
                for (int remCbCount = callbacks.beginBroadcast(); remCbCount > 0;) {
                    remCbCount--;
                    IScanObserver cba = callbacks.getBroadcastItem(remCbCount);
                    try {
                        cba.onRemovalFinished(); // Done
                    } catch (RemoteException e) {
                    }
                }
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * Sends one file's path with the result code chosen in removeRecord to every listener.
     */
    private void notifyFileResult(String filePath, int result) {
        if (this.callbacks != null) {
            synchronized (this.callbacks) {
                for (int remCbCount = callbacks.beginBroadcast(); remCbCount > 0;) {
                    remCbCount--;
                    IScanObserver cba = callbacks.getBroadcastItem(remCbCount);
                    try {
                        cba.onFileRemoved(filePath, result);
                    } catch (RemoteException e) {
                    }
                }
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * Sends the batch size to every listener when a batch begins.
     */
    private void notifyCount(int count) {
        if (this.callbacks != null) {
            synchronized (this.callbacks) {
                for (int remCbCount = callbacks.beginBroadcast(); remCbCount > 0;) {
                    remCbCount--;
                    IScanObserver cba = callbacks.getBroadcastItem(remCbCount);
                    try {
                        cba.onRemovalCount(count);
                    } catch (RemoteException e) {
                    }
                }
                callbacks.finishBroadcast();
            }
        }
    }

    /**
     * Lets a newly registered listener catch up. It receives the current count only while a batch
     * job is running, and nothing otherwise.
     */
    public final synchronized void sendStatusTo(IScanObserver callback) {
        // Send current status to caller
        if (this.jobRunning) {
            try {
                callback.onRemovalCount(this.count);
            } catch (RemoteException e) {
            }
        }
    }
}
