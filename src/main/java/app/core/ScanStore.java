/*
 * Declares the operations this storage exposes to callers: recording and querying infections,
 * creating and updating job rows, flagging entries by file path, path or package name, setting and
 * reading a filtered flag by id, and storing or pruning per-package data by time. Implementations
 * define what the int and long results mean.
 */
package app.core;

import android.database.Cursor;

import com.telteno.ufo.Infection;

import java.util.List;

public interface ScanStore
{
    List<String> getCurrentInfectionIds();

    int markFileRemoved(String filePath);

    int markPathRemoved(String path);

    void updateStatus(String apkPath, int status);

    void updateJob(QueuedTask task);

    int setInfectionFiltered(long infectionId, boolean filtered);

    long addInfection(Infection infection, long jobId);

    void insertInfection(ScanJob scanJob);

    Cursor queryInfectionsFor(String pathOrPackage);

    long insertJobRow(int status, String packageName, boolean stopOnError, boolean includeSystem);

    Cursor queryInfections(List<String> infectionNames);

    void deleteAppDataBefore(long time);

    boolean isInfectionFiltered(long infectionId);

    int markPackageRemoved(String packageName);

    void putAppData(String packageName, String apkPath, String label,
                    long lastModified, boolean onExternalStorage, boolean hasInstallTime,
                    boolean isNotSystemApp, boolean hasLaunchIntent);
}
