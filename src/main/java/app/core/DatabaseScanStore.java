/*
 * Persists scan state in three tables through ScanDatabaseHelper: jobs in t1, infections in t2 and
 * per-app data in t3. Every change is announced to content observers through the jobs, infections
 * or app-data URI. Infections are not deleted when they go away; they are marked removed (c6 = 1)
 * and unfiltered (c7 = 0), and the queries for current infections select c6 = 0. Jobs record
 * results through updateJob and infections arrive through addInfection, after which
 * insertInfection retires the listed infections a job did not report again. getInstance keeps a
 * single instance, and creating it first sweeps infections of packages that are no longer
 * installed.
 */
package app.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.telteno.ufo.Infection;

import java.util.ArrayList;
import java.util.List;

public final class DatabaseScanStore implements ScanStore {
   /**
    * Set only inside the synchronized getInstance; volatile so that other threads see the
    * published reference.
    */
   private static volatile DatabaseScanStore instance;
   public final ScanDatabaseHelper db;
   public final Uri jobsUri;
   private final Uri infectionsUri;
   private final Uri appDataUri;
   private final Context context;
   private final Object lock = new Object();
   /**
    * Row cap for t1; once it is reached, insertJobRow trims a tenth of it (1000 rows).
    */
   private long maxRows = 10000L;
   /**
    * Columns returned by both infection queries: c2, c8 and c3, in that order.
    */
   private static final String[] defaultColumns = new String[]{"c2", "c8", "c3"};

   private DatabaseScanStore(Context _context, ScanDatabaseHelper _db) {
      this.context = _context;
      this.db = _db;
      this.jobsUri = ScanProvider.getJobsUri(_context);
      this.infectionsUri = ScanProvider.getInfectionsUri(_context);
      this.appDataUri = ScanProvider.getAppDataUri(_context);
      // Runs during construction, so the sweep happens on the first getInstance call while its
      // lock is held.
      this.removeUninstalledApps();
   }

   /**
    * The context of the first caller is the one kept; later calls get the existing instance
    * whatever context they pass.
    */
   public static synchronized DatabaseScanStore getInstance(Context context) {
      if (instance == null) {
         ScanDatabaseHelper _db = new ScanDatabaseHelper(context);
         instance = new DatabaseScanStore(context, _db);
      }

      return instance;
   }

   @Override
   public final long insertJobRow(int id, String name, boolean enqueued, boolean active) {
      long rv = this.db.countRows("t1");
      StringBuilder deleteIds;
      StringBuilder sbJobs;
      StringBuilder sbInfections;
      // Once the jobs table is full, drop the oldest tenth of jobs and their removed infections.
      if (rv >= this.maxRows) {
         // Example: with maxRows 10000, the 1000 oldest job ids by ascending _id are selected.
         rv = this.maxRows / 10L;
         deleteIds = new StringBuilder();
         deleteIds.append("SELECT _id from t1" + " ORDER BY " + "_id" + " ASC LIMIT " + rv);
         sbInfections = new StringBuilder();
         // Only removed infections (c6 = 1) of those jobs go; current infections stay even though
         // their job row is deleted.
         sbInfections.append("DELETE from t2" + " WHERE " + "c6" + " = 1 AND " + "c1" + " IN (" + deleteIds + ")");
         sbJobs = new StringBuilder();
         sbJobs.append("DELETE from t1" + " WHERE " + "_id" + " IN (" + deleteIds + ")");

         // Infections are deleted first because their subquery reads t1; deleting the jobs first
         // would leave it empty. A failure of either statement is swallowed, and the insert below
         // still runs.
         try {
            this.db.execSql(sbInfections.toString());
            this.db.execSql(sbJobs.toString());
         } catch (SQLException e) {
            e.getMessage();
         }
      }

      ContentValues initialValues = new ContentValues();
      // c2 starts at 0; updateJob later stores the FileBlob result code there.
      initialValues.put("c1", id);
      initialValues.put("c2", 0);
      initialValues.put("c3", name);
      initialValues.put("c4", enqueued);
      initialValues.put("c10", active ? 1 : 0);
      rv = this.db.insertRow("t1", initialValues);
      if (rv != -1L) {
         // rv is the new row id, so the notification targets that job's URI. -1 means the insert
         // failed, and nothing is announced.
         this.notifyChange(this.jobsUri, rv);
      }

      return rv;
   }

   @Override
   public final void updateJob(QueuedTask job) {
      // Tasks that are not a ScanJob are ignored.
      if (job instanceof ScanJob) {
         ScanJob scanJob = (ScanJob)job;
         ContentValues contentValues = new ContentValues();
         int scanResultCode = FileBlob.scanResultCode(scanJob);
         contentValues.put("c2", scanResultCode);
         contentValues.put("c3", scanJob.getName());
         contentValues.put("c5", scanJob.resultCode);
         contentValues.put("c6", scanJob.scannedCount);
         contentValues.put("c7", scanJob.infectionCount);
         contentValues.put("c8", scanJob.filesEnumerated);
         // A job whose execute() returns 1 is cast to PackageTask and its package name stored in
         // c9. The cast assumes every such job is a PackageTask.
         if (scanJob.execute() == 1) {
            contentValues.put("c9", ((PackageTask)job).packageName);
         }

         // Result 1 stamps the creation time into c11 and result 2 the completion time into c12;
         // other results leave both untouched.
         if (scanResultCode == 1) {
            contentValues.put("c11", scanJob.createdAt);
         } else if (scanResultCode == 2) {
            contentValues.put("c12", scanJob.completedAt);
         }

         // Observers are notified only when exactly one row matched the job id.
         long updatedRows = (long)this.db.updateRows("t1", contentValues, "_id = " + scanJob.id, null);
         if (updatedRows == 1L) {
            this.notifyChange(this.jobsUri, scanJob.id);
         }
      }

   }

   @Override
   public final void insertInfection(ScanJob scanJob) {
      int resultCode = scanJob.resultCode;
      String jobPathPrefix;
      // Only jobs whose resultCode is 0 or 101 retire infections; any other result leaves t2 as it
      // is.
      if (resultCode == 0 || resultCode == 101) {
         if (scanJob.infectionIds == null) {
            scanJob.infectionIds = new ArrayList();
         }

         if (scanJob.infectionIds != null && !scanJob.infectionIds.isEmpty()) {
            List<String> list;
            // A list holding only "-1", as getCurrentInfectionIds returns when nothing is current,
            // counts as no list, and nothing is marked.
            if (scanJob.infectionIds.size() == 1 && ((String)scanJob.infectionIds.get(0)).equals("-1")) {
               list = null;
            } else {
               list = scanJob.infectionIds;
            }

            StringBuilder selection = null;
            List selectionArgs = null;
            if (list != null) {
               int jobType = scanJob.execute();
               String jobPath = scanJob.getName();
               long jobId = scanJob.id;
               ContentValues contentValues = new ContentValues();
               contentValues.put("c6", 1);
               contentValues.put("c7", 0);
               // addInfection rewrites c1 to the reporting task, so c1 <> jobId keeps only listed
               // infections that this job did not report again.
               StringBuilder selection2 = new StringBuilder("c1<> ? ");
               List<String> selectionArgs2 = new ArrayList();
               selectionArgs2.add(String.valueOf(jobId));
               appendIdFilter(list, selection2);
               jobPathPrefix = toPathPrefix(jobPath);
               switch(jobType) {
               case 1:
                  // Package jobs retire only active (c8 = 1) infections of the scanned package.
                  selection2.append(" AND " + "c8" + " = 1 AND " + "c3" + " = ? ");
                  selectionArgs2.add(((PackageTask)scanJob).packageName);
                  selection = selection2;
                  selectionArgs = selectionArgs2;
                  break;
               case 2:
                  if (scanJob.infectionIds == null) {
                     scanJob.infectionIds = new ArrayList();
                  }

                  // Type 2 matches the exact path and everything below it for any c8 value, and
                  // returns without running the update below.
                  this.deleteInfectionsMatching(jobPath, jobId, false, scanJob.infectionIds);
                  return;
               case 3:
               case 6:
                  // Example for type 3 with ids [5, 9] and job 12: the clause is c1<> ? AND _id IN
                  // ( 5,9 ) AND c8 = 1, with argument "12".
                  selection2.append(" AND " + "c8" + " = 1 ");
                  selection = selection2;
                  selectionArgs = selectionArgs2;
                  break;
               case 4:
                  if (scanJob.infectionIds == null) {
                     scanJob.infectionIds = new ArrayList();
                  }

                  // Type 4 matches the same path tree but only rows with c8 = 0.
                  this.deleteInfectionsMatching(jobPathPrefix, jobId, true, scanJob.infectionIds);
                  return;
               case 5:
               case 7:
               case 8:
                  // Types 5, 7 and 8 retire every listed infection of other jobs. An unknown type
                  // leaves selection null and updates nothing.
                  selection = selection2;
                  selectionArgs = selectionArgs2;
               }

               if (selection != null) {
                  String[] _selectionArgs = (String[])selectionArgs.toArray(new String[selectionArgs.size()]);
                  // One notification on the whole infections URI, since several rows may change.
                  if (this.db.updateRows("t2", contentValues, selection.toString(), _selectionArgs) > 0) {
                     this.notifyChange(this.infectionsUri, -1L);
                  }
               }
            }
         }
      }

   }

   /**
    * Ids are joined into the SQL text rather than bound as arguments. A null or empty list adds no
    * id condition at all.
    */
   private static void appendIdFilter(List<String> idFilter, StringBuilder target) {
      if (idFilter != null && !idFilter.isEmpty()) {
         target.append(" AND _id IN ( ");
         String inList = TextUtils.join(",", idFilter);
         target.append(inList);
         target.append(" ) ");
      }

   }

   @Override
   public final int markPathRemoved(String path) {
      // A job id of -1 in c1 <> ? keeps rows of every other job, and a null id list means no id
      // restriction.
      return this.deleteInfectionsMatching(path, -1L, false, (List)null);
   }

   private int deleteInfectionsMatching(String path, long ignoreJobId, boolean withChildren, List<String> idFilter) {
      String prefix = toPathPrefix(path);
      ContentValues contentValues = new ContentValues();
      contentValues.put("c6", 1);
      contentValues.put("c7", 0);
      StringBuilder selection = new StringBuilder();
      List<String> selectionArgs = new ArrayList();
      selection.append("c1<> ? ");
      selectionArgs.add(String.valueOf(ignoreJobId));
      appendIdFilter(idFilter, selection);
      if (withChildren) {
         // withChildren limits the match to rows with c8 = 0.
         selection.append(" AND " + "c8" + " = 0 ");
      }

      int uninstallRows = 0;
      Cursor cursor = null;

      try {
         // The SQL narrows only by job, ids and c8; the path test runs below in Java.
         cursor = this.db.queryTable("t2", new String[]{"_id", "c2"}, selection.toString(), (String[])selectionArgs.toArray(new String[selectionArgs.size()]), null);
         if (cursor != null) {
            StringBuilder sb = new StringBuilder();

            while(cursor.moveToNext()) {
               String value = cursor.getString(1);
               // Example with path /sdcard/a: /sdcard/a and /sdcard/a/x match, but /sdcard/ab does
               // not, because the prefix is /sdcard/a/. A null path gives an empty prefix, which
               // every value starts with.
               if (!value.equals(path) && !value.startsWith(prefix)) {
                  continue;
               }

               if (sb.length() > 0) {
                  sb.append(", ");
               }

               sb.append(cursor.getString(0));
            }

            selection = new StringBuilder();
            selection.append("_id IN ( ").append(sb).append(")");
            // The collected ids are written into the statement as a literal IN list.
            uninstallRows = this.db.updateRows("t2", contentValues, selection.toString(), null);
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }

      }

      if (uninstallRows > 0) {
         this.notifyChange(this.infectionsUri, -1L);
      }

      return uninstallRows;
   }

   @Override
   public final int markFileRemoved(String filePath) {
      int uninstallRows = 0;
      if (filePath != null) {
         ContentValues contentValues = new ContentValues();
         contentValues.put("c6", 1);
         contentValues.put("c7", 0);
         // Exact match on c2 only; unlike markPathRemoved, paths below filePath are not touched.
         uninstallRows = this.db.updateRows("t2", contentValues, "c2 = ? ", new String[]{filePath});
         if (uninstallRows > 0) {
            this.notifyChange(this.infectionsUri, -1L);
         }
      }

      return uninstallRows;
   }

   @Override
   public final int markPackageRemoved(String packageName) {
      int uninstallRows = 0;
      if (packageName != null) {
         ContentValues initialValues = new ContentValues();
         initialValues.put("c6", 1);
         initialValues.put("c7", 0);
         StringBuilder whereClause = new StringBuilder();
         // Only active (c8 = 1) infections are matched by package name in c3.
         whereClause.append("c3" + " = ? AND " + "c8" + "= 1");
         uninstallRows = this.db.updateRows("t2", initialValues, whereClause.toString(), new String[]{packageName});
         if (uninstallRows > 0) {
            this.notifyChange(this.infectionsUri, -1L);
         }

         // App data of the package is deleted even when no infection row changed.
         this.deleteAppData(packageName);
      }

      return uninstallRows;
   }

   private void deleteAppData(String name) {
      Cursor cursor = null;

      try {
         cursor = this.db.queryTable("t3", new String[]{"_id"}, "cad1" + "= ?", new String[]{name}, null);
         if (cursor != null) {
            while(cursor.moveToNext()) {
               long id = cursor.getLong(0);
               // Rows are deleted one at a time so that each id gets its own notification.
               if (this.db.deleteRows("t3", "_id = ?", new String[]{String.valueOf(id)}) > 0) {
                  this.notifyChange(this.appDataUri, id);
               }
            }
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }

      }

   }

   /**
    * Examples: null gives an empty string, /a gives /a/, and /a/ stays as it is, so applying it
    * twice changes nothing.
    */
   private static String toPathPrefix(String path) {
      if (path == null) {
         path = "";
      } else if (!path.endsWith("/")) {
         path = path + "/";
      }

      return path;
   }

   @Override
   public final long addInfection(Infection infection, long task) {
      long rowsUpdated = -1L;
      boolean insert = false;
      Cursor cursor = null;
      // Read only when an existing row was found; otherwise the default is never compared.
      int existingSeverity = 1;

      try {
         // An active infection is looked up by package (c3 = path, c8 = 1), an inactive one by
         // file name in c2. Only the first matching row is used.
         if (infection.active) {
            String cols = "c3" + "= ? " + "AND " + "c8" + "= 1";
            cursor = this.db.queryTable("t2", null, cols, new String[]{infection.path}, null);
         } else {
            cursor = this.db.queryTable("t2", null, "c2" + "=?", new String[]{infection.name}, null);
         }
      } catch (SQLiteException e) {
         // A failed lookup is dropped here; cursor stays null, and the infection is inserted as
         // new.
         e.getMessage();
      }

      if (cursor != null) {
         if (cursor.moveToFirst()) {
            rowsUpdated = cursor.getLong(cursor.getColumnIndex("_id"));
            existingSeverity = cursor.getInt(cursor.getColumnIndex("c5"));
         }

         cursor.close();
      }

      ContentValues initialValues = new ContentValues();
      initialValues.put("c1", task);
      initialValues.put("c2", infection.name);
      initialValues.put("c3", infection.path);
      initialValues.put("c4", infection.description);
      initialValues.put("c5", infection.severity);
      initialValues.put("c6", 0);
      // c7 is not set, so an update keeps the row's filter flag, while a fresh insert takes
      // whatever the table supplies.
      initialValues.put("c8", infection.active ? 1 : 0);
      if (rowsUpdated >= 0L) {
         // A changed severity deletes and reinserts the row, giving it a new _id. The same
         // severity updates in place, which also resets c6 to 0 and moves c1 to this task.
         if (existingSeverity != infection.severity) {
            this.db.deleteRows("t2", "_id=?", new String[]{String.valueOf(rowsUpdated)});
            insert = true;
         } else {
            int count = this.db.updateRows("t2", initialValues, "_id=?", new String[]{String.valueOf(rowsUpdated)});
            if (count != 1) {
               // -1 reports the failure to the caller and suppresses the notifications below.
               rowsUpdated = -1L;
            }
         }
      } else {
         insert = true;
      }

      if (insert) {
         rowsUpdated = this.db.insertRow("t2", initialValues);
      }

      // Filtered infections are stored but not announced.
      if (rowsUpdated != -1L && !this.isInfectionFiltered(rowsUpdated)) {
         this.notifyChange(this.infectionsUri, rowsUpdated);
         if (infection.active) {
            String filePath = infection.name;
            ContentValues contentValues = new ContentValues();
            contentValues.put("cad4", rowsUpdated);
            contentValues.put("cad10", System.currentTimeMillis());
            // App-data rows whose cad2 equals the infection name are linked to the infection row
            // id in cad4 and time-stamped.
            long updatedRows = (long)this.db.updateRows("t3", contentValues, "cad2" + " = ?", new String[]{filePath});
            if (updatedRows > 0L) {
               this.notifyAppDataChanged(filePath);
            }
         }
      }

      return rowsUpdated;
   }

   private void notifyAppDataChanged(String apkPath) {
      Cursor cursor = null;

      try {
         cursor = this.db.queryTable("t3", new String[]{"_id"}, "cad2" + " = ?", new String[]{apkPath}, null);
         // Only the first row with that apk path is announced.
         if (cursor != null && cursor.moveToFirst()) {
            long _id = cursor.getLong(0);
            this.notifyChange(this.appDataUri, _id);
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }

      }

   }

   @Override
   public final int setInfectionFiltered(long infectionId, boolean filtered) {
      ContentValues contentValues = new ContentValues();
      // 1 marks the infection filtered and 0 clears it; isInfectionFiltered reads the same column.
      contentValues.put("c7", filtered ? 1 : 0);
      int uninstallRows = this.db.updateRows("t2", contentValues, "_id" + " = ? ", new String[]{String.valueOf(infectionId)});
      if (uninstallRows > 0) {
         this.notifyChange(this.infectionsUri, infectionId);
      }

      return uninstallRows;
   }

   @Override
   public final boolean isInfectionFiltered(long infectionId) {
      long filtered = 0L;
      String[] columns = new String[]{"c7"};
      String selection = "_id" + " = ?";
      String[] selectionArgs = new String[]{Long.toString(infectionId)};
      Cursor cursor = this.db.queryTable("t2", columns, selection, selectionArgs, null);
      if (cursor != null) {
         if (cursor.moveToFirst()) {
            filtered = cursor.getLong(0);
         }

         cursor.close();
      }

      // A missing row leaves filtered at 0, so it counts as not filtered.
      return filtered == 1L;
   }

   public final void notifyChange(Uri uri, long taskId) {
      if (this.context != null) {
         Uri itemUri = uri;
         // Ids of 0 or below, such as the -1 used for bulk changes, notify the table URI itself
         // instead of one item.
         if (taskId > 0L) {
            itemUri = Uri.withAppendedPath(uri, String.valueOf(taskId));
         }

         ContentResolver cr = this.context.getContentResolver();
         cr.notifyChange(itemUri, null);
      }

   }

   @Override
   public final Cursor queryInfectionsFor(String pathOrPackage) {
      // Current infections (c6 = 0) whose c2 or c3 equals the argument; the same value is bound to
      // both placeholders.
      String selection = "( " + "c2" + " =? OR " + "c3" + " =? ) AND " + "c6" + " = 0";
      return this.db.queryTable("t2", defaultColumns, selection, new String[]{pathOrPackage, pathOrPackage}, null);
   }

   @Override
   public final Cursor queryInfections(List<String> jobNames) {
      StringBuilder selection = new StringBuilder();
      selection.append("c6 = 0");
      SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
      String[] selectionArgs = null;
      // A null or empty list returns every current infection.
      if (jobNames != null && jobNames.size() > 0) {
         List<String> encodedUidList = new ArrayList(jobNames.size());

         for(Object i : jobNames) {
            String str = (String)i;
            // Names are bound in their codec.encrypt form, and that form is what c2 and c3 are
            // compared against.
            encodedUidList.add(this.db.codec.encrypt(str));
         }

         StringBuilder placeholders = new StringBuilder();
         for (int j = 0; j < encodedUidList.size(); j++) {
            if (j > 0) {
               placeholders.append(",");
            }
            placeholders.append("?");
         }

         selection.append(" AND ( " + "c2");
         selection.append(" NOT IN (");
         selection.append(placeholders);
         selection.append(" ) AND ");
         selection.append("c3");
         selection.append(" NOT IN (");
         selection.append(placeholders);
         selection.append(" ))");

         // Example with two names: c6 = 0 AND ( c2 NOT IN (?,?) AND c3 NOT IN (?,?)), with
         // arguments e1, e2, e1, e2, since the list is bound once per column.
         List<String> args = new ArrayList(encodedUidList.size() * 2);
         args.addAll(encodedUidList);
         args.addAll(encodedUidList);
         selectionArgs = args.toArray(new String[args.size()]);
      }

      return this.db.queryTable("t2", defaultColumns, selection.toString(), selectionArgs, null);
   }

   @Override
   public final List<String> getCurrentInfectionIds() {
      StringBuilder whereClause = new StringBuilder();
      whereClause.append("c6=0");
      Cursor cursor = this.db.queryTable("t2", new String[]{"_id"}, whereClause.toString(), null, null);
      ArrayList names = new ArrayList();
      if (cursor != null) {
         while(cursor.moveToNext()) {
            long taskId = cursor.getLong(0);
            names.add(String.valueOf(taskId));
         }

         cursor.close();
      }

      // An empty result becomes the single id "-1", which insertInfection treats as no list.
      if (names.isEmpty()) {
         names.add("-1");
      }

      return names;
   }

   @Override
   public final void putAppData(String packageName, String apkPath, String label, long lastModified, boolean onExternalStorage, boolean hasInstallTime, boolean isNotSystemApp, boolean hasLaunchIntent) {
      ContentValues initialValues = new ContentValues();
      initialValues.put("cad2", apkPath);
      initialValues.put("cad3", label);
      initialValues.put("cad5", lastModified);
      initialValues.put("cad6", onExternalStorage);
      initialValues.put("cad7", hasInstallTime);
      initialValues.put("cad9", isNotSystemApp);
      initialValues.put("cad10", System.currentTimeMillis());
      initialValues.put("cad12", hasLaunchIntent);
      // The package name in cad1 is the key. One updated row is announced by apk path, two or more
      // go unannounced, and none leads to an insert.
      int updatedRows = this.db.updateRows("t3", initialValues, "cad1" + " = ?", new String[]{packageName});
      if (updatedRows == 1) {
         this.notifyAppDataChanged(apkPath);
      } else if (updatedRows == 0) {
         initialValues.put("cad1", packageName);
         // New rows start with status 0 in cad8; updateStatus changes it later.
         initialValues.put("cad8", 0);
         long insertId = this.db.insertRow("t3", initialValues);
         if (insertId > 0L) {
            StringBuilder sb = new StringBuilder();
            // Links the new row through cad4 to a current active infection of the same package.
            // The EXISTS guard leaves cad4 unset when there is none, and a failure of the
            // statement is ignored.
            sb.append("UPDATE " + "t3" + " set " + "cad4" + " = ( SELECT " + "t2" + "._id FROM " + "t2" + ", " + "t3" + " WHERE " + "t2" + ".c3 = " + "t3" + ".cad1" + " AND " + "t2" + ".c6 = 0 AND c8 = 1 AND " + "t3" + "._id = " + insertId + " )  WHERE EXISTS ( SELECT * from " + "t2" + " , " + "t3" + " WHERE " + "t2" + ".c3 = " + "t3" + ".cad1" + " AND " + "t2" + ".c6 = 0 AND c8 = 1 AND " + "t3" + "._id = " + insertId + " ) ");

            try {
               this.db.execSql(sb.toString());
            } catch (SQLiteException e) {
            }

            this.notifyChange(this.appDataUri, insertId);
         }
      }

   }

   @Override
   public final void deleteAppDataBefore(long until) {
      // cad10 is refreshed by putAppData, updateStatus and addInfection, so this drops app data
      // not touched since until.
      String id = "cad10" + " < ? ";
      String value = String.valueOf(until);
      int deletedRows = this.db.deleteRows("t3", id, new String[]{value});
      if (deletedRows > 0) {
         this.notifyChange(this.appDataUri, -1L);
      }

   }

   @Override
   public final void updateStatus(String apkPath, int status) {
      ContentValues initialValues = new ContentValues();
      initialValues.put("cad8", status);
      initialValues.put("cad10", System.currentTimeMillis());
      // Rows are keyed by apk path here, not by package name.
      int updatedRows = this.db.updateRows("t3", initialValues, "cad2" + " = ?", new String[]{apkPath});
      if (updatedRows > 0) {
         this.notifyAppDataChanged(apkPath);
      }

   }

   private void removeUninstalledApps() {
      int sdkVersion = Build.VERSION.SDK_INT;
      // The sweep runs only on API 26 and above.
      if (sdkVersion >= 26) {
         StringBuilder selection = new StringBuilder();
         String selectionArgs = "c6 = 0 AND " + "c8" + "= 1";
         selection.append(selectionArgs);
         String[] columns = new String[]{"_id", "c3"};
         Cursor cursor = this.db.queryTable("t2", columns, selection.toString(), null, null);
         if (cursor != null) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("c6", 1);
            initialValues.put("c7", 0);
            // The builder is reused as the per-row where clause of the update.
            selection.setLength(0);
            selection.append("_id=?");
            PackageManager packageManager = this.context.getPackageManager();

            while(cursor.moveToNext()) {
               boolean notInstalled = false;

               try {
                  // A NameNotFoundException is the only sign used that the package is uninstalled.
                  packageManager.getPackageInfo(cursor.getString(1), 0);
               } catch (PackageManager.NameNotFoundException e) {
                  notInstalled = true;
               }

               if (notInstalled) {
                  // Each missing package gets its infection marked removed, an item notification
                  // and its app data deleted.
                  int uninstallRows = this.db.updateRows("t2", initialValues, selection.toString(), new String[]{cursor.getString(0)});
                  if (uninstallRows > 0) {
                     long id = cursor.getLong(0);
                     this.notifyChange(this.infectionsUri, id);
                     this.deleteAppData(cursor.getString(1));
                  }
               }
            }

            cursor.close();
         }
      }

   }
}
