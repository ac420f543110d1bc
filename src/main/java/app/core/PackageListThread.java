/*
 * Background thread that refreshes stored app data for the packages a scan task covers. It reads
 * the package names from the task according to its type and looks up each one with the
 * PackageManager. For each, it writes the source dir, label, last-change time and flags through
 * the owning scanner's resultSink. Types 3, 6 and 8 then purge older rows.
 */
package app.core;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

final class PackageListThread extends Thread {
    private FileScanner owner;
    private QueuedTask task;
    private int taskType;

    PackageListThread(FileScanner owner, QueuedTask task, int taskType) {
        this.owner = owner;
        this.task = task;
        this.taskType = taskType;
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public final void run() {
        long startTime;
        // Taken before any row is written, so every row written by this run is no older than this
        // time and survives the purge below.
        startTime = System.currentTimeMillis();
        QueuedTask task = this.task;
        int task_type = task.execute();

        List<String> packageNames = new ArrayList<>();
        if (task_type == 1) {
            packageNames.add(((PackageTask) task).packageName);
        } else if (task_type == 3 || task_type == 6) {
            packageNames = ((InstalledAppsTask) task).getPackageNames();
        } else if (task_type == 5 || task_type == 7 || task_type == 8) {
            packageNames = ((CompositeTask) task).appsTask.getPackageNames();
        }

        if (packageNames != null && !packageNames.isEmpty()) {
            PackageManager packageManager = ScannerService.getContext().getPackageManager();
            if (packageManager != null) {
                for (String pkg : packageNames) {
                    PackageInfo packageInfo;
                    try {
                        packageInfo = packageManager.getPackageInfo(pkg, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        // A package that is no longer found is skipped and gets no fresh row. For
                        // types 3, 6 and 8, its old row then falls to the purge.
                        continue;
                    }
                    String sourceDir = packageInfo.applicationInfo.publicSourceDir;
                    String label = AppUtils.getAppLabel(ScannerService.getContext().getPackageManager(), packageInfo);
                    if (TextUtils.isEmpty(label)) {
                        // An empty label falls back to the last path segment of the source dir, so
                        // /data/app/x/base.apk gives base.apk.
                        String[] parts = sourceDir.split("/");
                        label = parts[parts.length - 1];
                    }
                    // Uses the later of update and install time. For example, install 1000 and
                    // update 0 give 1000.
                    long lastModified = packageInfo.lastUpdateTime > packageInfo.firstInstallTime ? packageInfo.lastUpdateTime : packageInfo.firstInstallTime;
                    boolean hasInstallTime = packageInfo.firstInstallTime > 0;
                    boolean isNotSystemApp = AppUtils.isNotSystemApp(packageInfo);
                    // The app is installed on external storage
                    boolean onExternalStorage = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
                    // Only a system app with no install time that is not flagged external is
                    // checked by path. A source dir under the external storage directory then
                    // counts as external.
                    if (!hasInstallTime && !onExternalStorage && !isNotSystemApp) {
                        String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                        if (!TextUtils.isEmpty(absolutePath) && !TextUtils.isEmpty(sourceDir)) {
                            onExternalStorage = sourceDir.startsWith(absolutePath);
                        }
                    }
                    this.owner.resultSink.putAppData(pkg, sourceDir, label, lastModified, onExternalStorage, hasInstallTime, isNotSystemApp, AppUtils.hasLaunchIntent(ScannerService.getContext().getPackageManager(), packageInfo.packageName));
                }
                // Only types 3, 6 and 8 drop the app-data rows not written since this thread
                // started; the others return here.
                if (taskType != 3) {
                    if (!(taskType == 6 || taskType == 8)) {
                        return;
                    }
                }
                this.owner.resultSink.deleteAppDataBefore(startTime);
            }
        }
    }
}
