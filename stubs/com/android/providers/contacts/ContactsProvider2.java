// Stand-in for the phone's contacts provider (authority com.android.contacts: Data, Phone, Email lookup, PhoneLookup filter, photo data), which Robolectric lacks.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

/**
 * SQLite-backed: one flat data table (each row carries its contact's display_name, photo_id,
 * starred, times_contacted) and phone_lookup (raw_contact_id, reversed normalized_number) filled
 * from phone rows. A row is put in through data (or data/phones) with mimetype, contact_id and data1.
 */
public class ContactsProvider2 extends ContentProvider {
	static final String PHONE = "vnd.android.cursor.item/phone_v2";
	static final String EMAIL = "vnd.android.cursor.item/email_v2";
	private static final Uri DATA = Uri.parse("content://com.android.contacts/data");
	private static final Uri PHONES = Uri.parse("content://com.android.contacts/data/phones");
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("com.android.contacts", "data", 1);
		MATCHER.addURI("com.android.contacts", "data/#", 2);
		MATCHER.addURI("com.android.contacts", "data/phones", 3);
		MATCHER.addURI("com.android.contacts", "data/emails/lookup/*", 4);
		MATCHER.addURI("com.android.contacts", "phone_lookup/*", 5);
	}
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
				+ " contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT, data4 TEXT, data15 BLOB,"
				+ " display_name TEXT, photo_id INTEGER DEFAULT 0, starred INTEGER DEFAULT 0,"
				+ " times_contacted INTEGER DEFAULT 0, contact_presence INTEGER)");
		db.execSQL("CREATE TABLE phone_lookup (raw_contact_id INTEGER, normalized_number TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("data");
		String where = null;
		String arg = null;
		// A uri matching none of these cases, or the plain data uri, is read from the whole data
		// table. The platform's contacts provider throws for a uri it does not know.
		switch (MATCHER.match(uri)) {
		case 2:
			where = "_id=?";
			arg = uri.getLastPathSegment();
			break;
		case 3:
			where = "mimetype='" + PHONE + "'";
			break;
		case 4:
			where = "mimetype='" + EMAIL + "' AND UPPER(data1)=UPPER(?)";
			arg = uri.getLastPathSegment();
			break;
		case 5:
			// PhoneLookup rows: _id is the contact id; number is the stored number.
			qb.setTables("(SELECT contact_id AS _id, display_name, data1 AS number, data2 AS type, data3 AS label,"
					+ " photo_id, starred, times_contacted, mimetype, data1 FROM data)");
			where = "mimetype='" + PHONE + "' AND PHONE_NUMBERS_EQUAL(number, ?)";
			arg = uri.getLastPathSegment();
			break;
		}
		if (where != null) {
			selection = TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
			if (arg != null) {
				int n = selectionArgs == null ? 0 : selectionArgs.length;
				String[] all = new String[n + 1];
				all[0] = arg;
				if (n > 0) {
					System.arraycopy(selectionArgs, 0, all, 1, n);
				}
				selectionArgs = all;
			}
		}
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), DATA);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values = new ContentValues(initialValues);
		if (MATCHER.match(uri) == 3) {
			values.put("mimetype", PHONE);
		}
		// Here a missing raw_contact_id is taken from contact_id, whereas the platform's provider
		// rejects a data row that has no raw_contact_id.
		if (values.getAsLong("raw_contact_id") == null) {
			values.put("raw_contact_id", values.getAsLong("contact_id"));
		}
		long id = db.insert("data", null, values);
		if (PHONE.equals(values.getAsString("mimetype"))) {
			String digits = PhoneNumberUtils.normalizeNumber(values.getAsString("data1"));
			ContentValues lookup = new ContentValues();
			lookup.put("raw_contact_id", values.getAsLong("raw_contact_id"));
			lookup.put("normalized_number", new StringBuilder(digits).reverse().toString());
			db.insert("phone_lookup", null, lookup);
		}
		notifyData();
		return ContentUris.withAppendedId(DATA, id);
	}

	private void notifyData() {
		getContext().getContentResolver().notifyChange(DATA, null);
		getContext().getContentResolver().notifyChange(PHONES, null);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// update and delete ignore the uri, so data/# is not narrowed to its row as it is on the
		// platform.
		int count = db.update("data", values, selection, selectionArgs);
		notifyData();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = db.delete("data", selection, selectionArgs);
		notifyData();
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// The platform's contacts provider returns MIME types for these uris; here every uri gives
		// null.
		return null;
	}
}
