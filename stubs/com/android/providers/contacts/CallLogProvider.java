// Stand-in for the phone's call log (authority call_log: content://call_log/calls), which Robolectric lacks.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/** SQLite-backed: table calls with the columns of CallLog.Calls. */
public class CallLogProvider extends ContentProvider {
	private static final Uri CALLS = Uri.parse("content://call_log/calls");
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER DEFAULT 0,"
				+ " duration INTEGER DEFAULT 0, type INTEGER DEFAULT 1, new INTEGER DEFAULT 0, name TEXT,"
				+ " numbertype INTEGER, numberlabel TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("calls");
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), CALLS);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert("calls", null, values);
		getContext().getContentResolver().notifyChange(CALLS, null);
		return ContentUris.withAppendedId(CALLS, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = db.update("calls", values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(CALLS, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = db.delete("calls", selection, selectionArgs);
		getContext().getContentResolver().notifyChange(CALLS, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// The platform's call log provider returns a MIME type for calls; here every uri gives
		// null, and query, update and delete also ignore any row id in the uri.
		return null;
	}
}
