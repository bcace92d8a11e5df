// Stand-in for the phone's SMS store (authority "sms": content://sms, sms/#, sms/conversations[/#]), which Robolectric lacks.
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * SQLite-backed: table sms with the columns of Telephony.Sms; a message inserted without thread_id
 * gets the thread of its address (threads: _id, address).
 */
public class SmsProvider extends ContentProvider {
	private static final Uri BASE = Uri.parse("content://sms");
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("sms", null, 1);
		MATCHER.addURI("sms", "#", 2);
		MATCHER.addURI("sms", "conversations", 3);
		MATCHER.addURI("sms", "conversations/#", 4);
	}
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// Held only in memory, so stored messages vanish with this instance; the phone's store
		// keeps them on disk.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
				+ " person INTEGER, date INTEGER DEFAULT 0, date_sent INTEGER DEFAULT 0, protocol INTEGER,"
				+ " read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER DEFAULT 1,"
				+ " reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT,"
				+ " locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
		return true;
	}

	/** The selection of uri AND-ed with the given one, with its arguments. */
	private static Object[] where(Uri uri, String selection, String[] args) {
		int match = MATCHER.match(uri);
		if (match != 2 && match != 4) {
			return new Object[] { selection, args };
		}
		String column = match == 2 ? "_id" : "thread_id";
		String sel = TextUtils.isEmpty(selection) ? column + "=?" : column + "=? AND (" + selection + ")";
		int n = args == null ? 0 : args.length;
		String[] all = new String[n + 1];
		all[0] = uri.getLastPathSegment();
		if (n > 0) {
			System.arraycopy(args, 0, all, 1, n);
		}
		return new Object[] { sel, all };
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		if (MATCHER.match(uri) == 3) {
			qb.setTables("(SELECT thread_id, COUNT(*) AS msg_count, body AS snippet, MAX(date) AS date"
					+ " FROM sms GROUP BY thread_id)");
		} else {
			// Unmatched URIs such as sms/inbox read the whole table here; the real provider
			// filters them by message type.
			qb.setTables("sms");
		}
		Object[] w = where(uri, selection, selectionArgs);
		Cursor c = qb.query(db, projection, (String) w[0], (String[]) w[1], null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), BASE);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values = new ContentValues(initialValues);
		if (values.getAsLong("thread_id") == null) {
			values.put("thread_id", Long.valueOf(threadIdFor(values.getAsString("address"))));
		}
		if (values.getAsLong("date") == null) {
			values.put("date", Long.valueOf(System.currentTimeMillis()));
		}
		// The URI is ignored, so sms/sent inserts keep type 1 unless given; the real provider sets
		// the folder's type.
		long id = db.insert("sms", null, values);
		getContext().getContentResolver().notifyChange(BASE, null);
		return ContentUris.withAppendedId(BASE, id);
	}

	/** The thread of an address (the same number written otherwise counts as the same), created when missing. */
	private long threadIdFor(String address) {
		Cursor c = db.query("threads", new String[] { "_id" }, "PHONE_NUMBERS_EQUAL(address, ?) OR address=?",
				new String[] { address, address }, null, null, "_id");
		try {
			if (c.moveToFirst()) {
				return c.getLong(0);
			}
		} finally {
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put("address", address);
		return db.insert("threads", null, values);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Object[] w = where(uri, selection, selectionArgs);
		int count = db.update("sms", values, (String) w[0], (String[]) w[1]);
		getContext().getContentResolver().notifyChange(BASE, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Object[] w = where(uri, selection, selectionArgs);
		int count = db.delete("sms", (String) w[0], (String[]) w[1]);
		getContext().getContentResolver().notifyChange(BASE, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Null here; the real provider gives each URI's MIME type.
		return null;
	}
}
