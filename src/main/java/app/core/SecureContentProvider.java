/*
 * Base content provider that checks the Binder caller with CallerVerifier before every operation
 * and throws SecurityException when the caller is denied. Allowed queries and inserts go to the
 * subclass hooks. Allowed updates and deletes report zero rows, and getType returns null.
 */
package app.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public abstract class SecureContentProvider extends ContentProvider {
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (!CallerVerifier.getInstance().isCallerAllowed())
			throw new SecurityException("Caller not allowed");
		else
			return queryRecords(uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (!CallerVerifier.getInstance().isCallerAllowed())
			throw new SecurityException("Caller not allowed");
		else
			return 0;
	}

	@Override
	public String getType(Uri uri) {
		if (!CallerVerifier.getInstance().isCallerAllowed())
			throw new SecurityException("Caller not allowed");
		else
			return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (!CallerVerifier.getInstance().isCallerAllowed())
			throw new SecurityException("Caller not allowed");
		else
			return insertRecord(uri, values);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (!CallerVerifier.getInstance().isCallerAllowed())
			throw new SecurityException("Caller not allowed");
		else
			return 0;
	}

	/**
	 * Called only after the caller check has passed.
	 */
	public abstract Uri insertRecord(Uri uri, ContentValues values);

	/**
	 * Receives only the uri; the projection, selection, arguments and sort order given to query
	 * are dropped.
	 */
	public abstract Cursor queryRecords(Uri uri);
}
