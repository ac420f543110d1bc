/*
 * Exposes a read-only content provider over the scan database. onCreate registers eight URI
 * patterns under an authority built from the package name. query then turns each matched pattern
 * into a table or join, a row filter and a sort order, and hands them to the database helper.
 * Insert, update and delete always throw. The static getters build the same authority strings so
 * other code can address these endpoints.
 */
package app.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

public class ScanProvider extends ContentProvider {
   /**
    * Built lazily by the getters below and cached statically, so the first Context passed decides
    * the package in the URI.
    */
   private static Uri jobsUri;
   private static Uri infectionsUri;
   private static Uri appDataUri;
   private final String tag = "ScanContentProvider";
   private ScanDatabaseHelper db;
   /**
    * Shared by all instances and filled only in onCreate, so query matches nothing before that
    * runs.
    */
   private static final UriMatcher matcher = new UriMatcher(-1);
   /**
    * Default columns for the application-data join, used only by codes 7 and 8 when the caller
    * passes no projection.
    */
   private static String[] projection = new String[]{
           "t3" + "._id", "cad1", "cad2", "cad3", "cad4", "cad5", "cad6", "cad7", "cad8", "cad9", "cad10", "cad11", "cad12", "c4", "c5", "c7"};

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
      throw new IllegalAccessError("Delete is not allowed");
   }

   @Override
   public String getType(Uri uri) {
      return null;
   }

   @Override
   public Uri insert(Uri uri, ContentValues values) {
      throw new IllegalAccessError("Insert is not allowed.");
   }

   @Override
   public boolean onCreate() {
      String packageName = this.getContext().getPackageName();
      DatabaseScanStore dataStore = DatabaseScanStore.getInstance(this.getContext());
      this.db = dataStore.db;
      // Must equal the authority the static getters build, or their URIs would not match.
      String AUTHORITY = packageName + ".ScanContentProvider";
      String JOBS_API2 = "/jobs";
      final String required = JOBS_API2.substring(1);
      final String versionPath = "/infections";
      final String INFECTIONS_API2 = versionPath.substring(1);
      String APPLICATION_DATA_API2 = "/applicationdata";
      final String applicationDataApi2 = APPLICATION_DATA_API2.substring(1);
      // Codes 1 and 2 are jobs. Codes 3 and 4 are infections filtered on c6 = 0. Codes 5 and 6 are
      // all infections. Codes 7 and 8 are application data. The # wildcard matches only digits.
      matcher.addURI(AUTHORITY, required, 1);
      matcher.addURI(AUTHORITY, required + "/#", 2);
      matcher.addURI(AUTHORITY, INFECTIONS_API2, 3);
      matcher.addURI(AUTHORITY, INFECTIONS_API2 + "/#", 4);
      matcher.addURI(AUTHORITY, INFECTIONS_API2 + "/alltime", 5);
      matcher.addURI(AUTHORITY, INFECTIONS_API2 + "/alltime/#", 6);
      matcher.addURI(AUTHORITY, applicationDataApi2, 7);
      matcher.addURI(AUTHORITY, applicationDataApi2 + "/#", 8);
      return true;
   }

   protected static Uri getJobsUri(Context context) {
      if (jobsUri == null) {
         jobsUri = Uri.parse("content://" + context.getPackageName() + ".ScanContentProvider" + "/jobs");
      }

      return jobsUri;
   }

   protected static Uri getInfectionsUri(Context context) {
      if (infectionsUri == null) {
         infectionsUri = Uri.parse("content://" + context.getPackageName() + ".ScanContentProvider" + "/infections");
      }

      return infectionsUri;
   }

   protected static Uri getAppDataUri(Context context) {
      if (appDataUri == null) {
         appDataUri = Uri.parse("content://" + context.getPackageName() + ".ScanContentProvider" + "/applicationdata");
      }

      return appDataUri;
   }

   @Override
   public Cursor query(Uri uri, String[] _projection, String selection, String[] selectionArgs, String sortOrder) {
      String sLimit = null;
      String tableName = "t1";
      StringBuilder errorMessage = new StringBuilder();
      // The builder collects the URI-derived filter. Cases 3, 4 and 8 fall through, adding their
      // clause and then sharing the next case's table and sort.
      switch(matcher.match(uri)) {
      case 1:
         sLimit = sortOrder;
         break;
      case 2:
         // For jobs/5 the segments are [jobs, 5], giving (_ID = 5).
         errorMessage.append("(_ID = " + uri.getPathSegments().get(1) + ")");
         sLimit = sortOrder;
         break;
      case 3:
         errorMessage.append("(c6 = 0)");
      case 5:
         sLimit = sortOrder;
         tableName = "t2";
         break;
      case 4:
         // Leaves the parenthesis open, and case 6 appends the id, so infections/9 yields (c6 = 0
         // AND _id = 9).
         errorMessage.append("(c6 = 0" + " AND ");
      case 6:
         List<String> segments = uri.getPathSegments();
         // When code 6 matches directly the builder is empty, so the parenthesis opens here;
         // infections/alltime/9 gives (_id = 9).
         if (errorMessage.length() == 0) {
            errorMessage.append("(");
         }

         errorMessage.append("_id" + " = " + segments.get(segments.size() - 1) + ")");
         tableName = "t2";
         sLimit = sortOrder;
         break;
      case 8:
         errorMessage.append("(" + "t3" + "._id" + " = " + uri.getPathSegments().get(1) + ")");
      case 7:
         _projection = _projection == null ? projection : _projection;
         tableName = "t3" + " LEFT OUTER JOIN " + "t2" + " ON ( " + "t3" + ".cad4 = " + "t2" + "._id)";
         // Without a caller sort order, rows are ordered by the t3 id.
         sLimit = sortOrder == null ? "t3" + "._id" : sortOrder;
         break;
      default:
         throw new IllegalArgumentException("Invalid URI " + uri);
      }

      String finalSelection = null;
      // A caller selection is ANDed after the URI clause, e.g. (_id = 9) AND x = ?, and its
      // arguments pass through unchanged.
      if (errorMessage.length() > 0) {
         if (selection != null && !selection.isEmpty()) {
            errorMessage.append(" AND ").append(selection);
         }
         finalSelection = errorMessage.toString();
      } else if (selection != null && !selection.isEmpty()) {
         errorMessage.append(selection);
         finalSelection = errorMessage.toString();
      }

      Cursor cursor = this.db.queryTable(tableName, _projection, finalSelection, selectionArgs, sLimit);
      // Ties change notifications to the exact requested URI.
      if (cursor != null && this.getContext() != null) {
         cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
      }

      return cursor;
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      throw new IllegalAccessError("Update is not allowed.");
   }
}
