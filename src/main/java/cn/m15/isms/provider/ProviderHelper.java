/*
 * Wraps the four resolver calls so that an SQLiteException is logged and turned into a marker
 * result: null for query and insert, -1 for update and delete. Any other runtime exception still
 * reaches the caller. handleDbError adds a short toast carrying the exception message.
 */
package cn.m15.isms.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.widget.Toast;

import cn.m15.isms.IsmsLog;

/**
 * Resolver calls that log a database error instead of throwing it.
 */
public final class ProviderHelper {
	/**
	 * Only static helpers; it is never instantiated.
	 */
	private ProviderHelper() {
	}

	public static Cursor query(Context context, ContentResolver resolver, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		try {
			return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		} catch (SQLiteException e) {
			logError(context, e);
			// Callers must check for null, which stands for both a database error and a resolver
			// that answered nothing.
			return null;
		}
	}

	public static int update(Context context, ContentResolver resolver, Uri uri, ContentValues values,
			String where, String[] selectionArgs) {
		try {
			return resolver.update(uri, values, where, selectionArgs);
		} catch (SQLiteException e) {
			logError(context, e);
			// -1 keeps a failure apart from 0 rows matched; MessageColumns.moveMessage compares
			// the result to 1, so a failure reads as false there.
			return -1;
		}
	}

	public static int delete(Context context, ContentResolver resolver, Uri uri, String where,
			String[] selectionArgs) {
		try {
			return resolver.delete(uri, where, selectionArgs);
		} catch (SQLiteException e) {
			logError(context, e);
			// Same -1 marker as update, distinct from 0 rows deleted.
			return -1;
		}
	}

	public static Uri insert(Context context, ContentResolver resolver, Uri uri, ContentValues values) {
		try {
			return resolver.insert(uri, values);
		} catch (SQLiteException e) {
			logError(context, e);
			// null here means the row was not inserted.
			return null;
		}
	}

	/** Logs the error and tells the user that the store could not be read or written. */
	public static void handleDbError(Context context, SQLiteException e) {
		logError(context, e);
		// Toast.show needs a thread with a Looper, so call this from the main thread.
		Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
	}

	public static void logError(Context context, Exception e) {
		IsmsLog.error("database error: %s", e);
	}
}
