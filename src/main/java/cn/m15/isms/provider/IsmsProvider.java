/*
 * All data lives in one SQLite database, isms.db, opened through the nested DatabaseHelper.
 * MATCHER turns each uri into a code, and that code indexes the TABLES, VIEWS and BASES arrays.
 * Reads go to views, so a message comes back with its attachment's part columns; writes go to the
 * tables. Message inserts, and updates or deletes of messages and parts, run in one transaction
 * together with updateThread, which keeps each thread's summary in step with its messages. The
 * thread-id query and message inserts create canonical addresses and threads on demand, and
 * notifyWrite tells observers once the transaction has ended.
 */
package cn.m15.isms.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

/**
 * The app's own store (authority cn.m15.isms.provider): messages with their parts, threads and
 * their canonical addresses, plus channels and types, settings, message search and the camera's
 * scrap file.
 */
public class IsmsProvider extends ContentProvider {
	static final String AUTHORITY = "cn.m15.isms.provider";

	/**
	 * Codes double as indexes into TABLES, VIEWS and BASES, so their order must match those
	 * arrays. insert, update and delete reject every code from SEARCH upward.
	 */
	private static final int MESSAGE = 1, MESSAGE_ID = 2, PART = 3, PART_ID = 4, THREADS = 5,
			THREADS_ID = 6, CANONICAL = 7, CANONICAL_ID = 8, PLUS = 9, PLUS_ID = 10, PLUS_CHANNELS = 11,
			PLUS_TYPE = 12, SETTINGS = 13, SEARCH = 14, SCRAP = 15, THREAD_ID = 16;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "message", MESSAGE);
		MATCHER.addURI(AUTHORITY, "message/#", MESSAGE_ID);
		MATCHER.addURI(AUTHORITY, "part", PART);
		MATCHER.addURI(AUTHORITY, "part/#", PART_ID);
		MATCHER.addURI(AUTHORITY, "threads", THREADS);
		MATCHER.addURI(AUTHORITY, "threads/#", THREADS_ID);
		MATCHER.addURI(AUTHORITY, "canonical-addresses", CANONICAL);
		MATCHER.addURI(AUTHORITY, "canonical-addresses/#", CANONICAL_ID);
		MATCHER.addURI(AUTHORITY, "plus", PLUS);
		MATCHER.addURI(AUTHORITY, "plus/channels", PLUS_CHANNELS);
		MATCHER.addURI(AUTHORITY, "plus/#", PLUS_ID);
		MATCHER.addURI(AUTHORITY, "plus_type", PLUS_TYPE);
		MATCHER.addURI(AUTHORITY, "settings", SETTINGS);
		MATCHER.addURI(AUTHORITY, "search", SEARCH);
		MATCHER.addURI(AUTHORITY, "scrapSpace", SCRAP);
		MATCHER.addURI(AUTHORITY, "threadID", THREAD_ID);
	}

	// Tables written for each match, the table (or view) read, and the base uri notified.
	private static final String[] TABLES = { null, "message", "message", "part", "part", "threads",
			"threads", "canonical_addresses", "canonical_addresses", "plus", "plus", "plus", "plus_type",
			"settings", "message" };
	/**
	 * These arrays and BASES have 15 entries, for codes 0 to SEARCH. SCRAP and THREAD_ID are
	 * handled before any lookup, so they never index past the end.
	 */
	private static final String[] VIEWS = { null, "message_view", "message_view", "part_view",
			"part_view", "threads", "threads", "canonical_addresses", "canonical_addresses", "plus",
			"plus", "plus", "plus_type", "settings", "message_view" };
	/**
	 * notifyWrite compares these entries by reference with the contract constants, and insert
	 * builds its returned uri from them.
	 */
	private static final Uri[] BASES = { null, MessageContract.CONTENT_URI, MessageContract.CONTENT_URI,
			PartUris.CONTENT_URI, PartUris.CONTENT_URI, SingleThreadUris.CONTENT_URI,
			SingleThreadUris.CONTENT_URI, ProviderUris.CANONICAL_ADDRESSES, ProviderUris.CANONICAL_ADDRESSES,
			PlusContract.CONTENT_URI, PlusContract.CONTENT_URI, PlusContract.CONTENT_URI,
			PlusTypeContract.CONTENT_URI, SettingsContract.CONTENT_URI, MessageContract.CONTENT_URI };

	private DatabaseHelper helper;

	static final class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "isms.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// attachment_id refers to part._id, and thread_id to threads._id.
			db.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER DEFAULT 0,"
					+ " address TEXT, body TEXT, date INTEGER DEFAULT 0, read INTEGER DEFAULT 0,"
					+ " status INTEGER DEFAULT 0, type INTEGER DEFAULT 0, plus_type INTEGER DEFAULT 0,"
					+ " locked INTEGER DEFAULT 0, attachment_id INTEGER DEFAULT 0, sms_id INTEGER DEFAULT 0,"
					+ " sys_threadid INTEGER DEFAULT 0, send_ontime INTEGER DEFAULT 0, buddy_id INTEGER DEFAULT 0,"
					+ " person_id INTEGER DEFAULT 0, ext_info TEXT, error_code INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mime_type TEXT, filename TEXT,"
					+ " local_path TEXT, thumbnail TEXT, resource_id TEXT, duration INTEGER DEFAULT 0)");
			// The LEFT JOIN keeps messages without an attachment, with the part columns null.
			db.execSQL("CREATE VIEW message_view AS SELECT message.*, part.local_path AS local_path,"
					+ " part.mime_type AS mime_type, part.resource_id AS resource_id, part.thumbnail AS thumbnail,"
					+ " part.filename AS filename, part.duration AS duration"
					+ " FROM message LEFT JOIN part ON message.attachment_id = part._id");
			// _aid is a copy of the part's _id.
			db.execSQL("CREATE VIEW part_view AS SELECT *, _id AS _aid FROM part");
			// recipient_ids holds canonical address ids joined by spaces in ascending order, as
			// written by getOrCreateThread.
			db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
					+ " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, read INTEGER DEFAULT 1,"
					+ " error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0, plus_type INTEGER DEFAULT 0,"
					+ " type INTEGER DEFAULT 0, is_private INTEGER DEFAULT 0, is_favorite INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
			db.execSQL("CREATE TABLE plus (_id INTEGER PRIMARY KEY AUTOINCREMENT, person_id INTEGER DEFAULT 0,"
					+ " user_name TEXT, nick_name TEXT, phone TEXT, plus_type INTEGER DEFAULT 0, my_user_id TEXT,"
					+ " datetime INTEGER DEFAULT 0, avatar TEXT)");
			db.execSQL("CREATE TABLE plus_type (_id INTEGER PRIMARY KEY AUTOINCREMENT, plus_type INTEGER DEFAULT 0,"
					+ " plus_name TEXT, intent_send_message TEXT, intent_send_mood_update TEXT)");
			db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, my_user_id TEXT DEFAULT '0',"
					+ " key_logout INTEGER DEFAULT 0, send_msg_mode INTEGER DEFAULT 0,"
					+ " manual_logout INTEGER DEFAULT 0, auto_logout INTEGER DEFAULT 0)");
			// One settings row is created along with the database.
			db.execSQL("INSERT INTO settings (my_user_id) VALUES ('0')");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		// Creating the helper does not open the database; the first getWritableDatabase call does.
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static int match(Uri uri) {
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			// Each entry point goes through here, so openFile also throws
			// IllegalArgumentException, not FileNotFoundException, for an unknown uri.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return match;
	}

	private static boolean isItem(int match) {
		return match == MESSAGE_ID || match == PART_ID || match == THREADS_ID || match == CANONICAL_ID
				|| match == PLUS_ID;
	}

	/** The selection of an item uri: its id AND-ed with the given selection. */
	private static String where(int match, String selection) {
		if (!isItem(match)) {
			return selection;
		}
		// For example, message/7 with selection "read=0" gives "_id=? AND (read=0)".
		return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
	}

	private static String[] whereArgs(int match, Uri uri, String[] selectionArgs) {
		if (!isItem(match)) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		// Segment 1 is the id, "7" for message/7. It goes first to fill the leading _id=?, and the
		// caller's arguments follow.
		args[0] = uri.getPathSegments().get(1);
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, n);
		}
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int match = match(uri);
		// Writable even for reads, because the thread-id query can insert rows.
		SQLiteDatabase db = helper.getWritableDatabase();
		// Returns a one-row cursor holding the thread id for all "recipient" query parameters, for
		// example ?recipient=a&recipient=b. Missing addresses and the thread are created inside
		// one transaction.
		if (match == THREAD_ID) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id" }, 1);
			db.beginTransaction();
			try {
				cursor.addRow(new Object[] { Long.valueOf(getOrCreateThread(db, uri.getQueryParameters("recipient"))) });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			return cursor;
		}
		if (match == SCRAP) {
			// The scrap file has no rows and is reached only through openFile.
			return null;
		}
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(VIEWS[match]);
		String sel = where(match, selection);
		String[] args = whereArgs(match, uri, selectionArgs);
		if (match == SEARCH) {
			String pattern = uri.getQueryParameter("pattern");
			sel = TextUtils.isEmpty(sel) ? "body LIKE ?" : "body LIKE ? AND (" + sel + ")";
			int n = args == null ? 0 : args.length;
			String[] a = new String[n + 1];
			// The pattern is wrapped in % on both sides, so "hi" matches any body containing hi. A
			// % or _ inside the pattern still acts as a LIKE wildcard.
			a[0] = "%" + (pattern == null ? "" : pattern) + "%";
			if (n > 0) {
				System.arraycopy(args, 0, a, 1, n);
			}
			args = a;
			// Search results and the thread list default to newest first.
			if (sortOrder == null) {
				sortOrder = "date DESC";
			}
		} else if (sortOrder == null && (match == THREADS)) {
			sortOrder = "date DESC";
		}
		Cursor cursor = qb.query(db, projection, sel, args, null, null, sortOrder);
		// Cursors watch the base uri, so notifyWrite on that uri makes them reload.
		cursor.setNotificationUri(getContext().getContentResolver(), BASES[match]);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		int match = match(uri);
		// Item uris and codes from SEARCH upward cannot be inserted.
		if (isItem(match) || match >= SEARCH) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		// Copied so that thread_id can be added without changing the caller's values.
		ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
		SQLiteDatabase db = helper.getWritableDatabase();
		long threadId = 0;
		long id;
		db.beginTransaction();
		try {
			if (match == MESSAGE) {
				Long given = values.getAsLong("thread_id");
				threadId = given == null ? 0 : given.longValue();
				// With no thread_id, or zero or less, the thread of the message's single address
				// is found or created.
				if (threadId <= 0) {
					List<String> addresses = new ArrayList<String>();
					addresses.add(values.getAsString("address"));
					threadId = getOrCreateThread(db, addresses);
					values.put("thread_id", Long.valueOf(threadId));
				} else if (!exists(db, "threads", threadId)) {
					ContentValues thread = new ContentValues();
					thread.put("_id", Long.valueOf(threadId));
					thread.put("recipient_ids", Long.toString(getOrCreateAddress(db, values.getAsString("address"))));
					db.insert("threads", null, thread);
				}
			}
			// db.insert returns -1 on failure. The transaction is still committed, but no thread
			// refresh or notification follows.
			id = db.insert(TABLES[match], null, values);
			// The thread summary is refreshed in the same transaction as the new message.
			if (id > 0 && match == MESSAGE) {
				updateThread(db, threadId);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (id <= 0) {
			return null;
		}
		notifyWrite(match);
		return ContentUris.withAppendedId(BASES[match], id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = match(uri);
		if (match >= SEARCH) {
			throw new IllegalArgumentException("Cannot update " + uri);
		}
		String sel = where(match, selection);
		String[] args = whereArgs(match, uri, selectionArgs);
		SQLiteDatabase db = helper.getWritableDatabase();
		int count;
		db.beginTransaction();
		try {
			HashSet<Long> threads = null;
			// Threads are gathered before the update because the update can change thread_id, or
			// make rows stop matching the selection.
			if (match == MESSAGE || match == MESSAGE_ID) {
				threads = threadsOf(db, "message", "thread_id", sel, args);
			} else if (match == PART || match == PART_ID) {
				// For parts, these are the threads of the messages whose attachment_id points at a
				// matched part.
				threads = threadsOfParts(db, sel, args);
			}
			count = db.update(TABLES[match], values, sel, args);
			if (threads != null) {
				if (match == MESSAGE || match == MESSAGE_ID) {
					// Gathered again afterwards, so moving a message from thread 3 to thread 5
					// refreshes both.
					threads.addAll(threadsOf(db, "message", "thread_id", sel, args));
				}
				for (Long threadId : threads) {
					updateThread(db, threadId.longValue());
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (count > 0) {
			notifyWrite(match);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		if (match >= SEARCH) {
			throw new IllegalArgumentException("Cannot delete " + uri);
		}
		String sel = where(match, selection);
		String[] args = whereArgs(match, uri, selectionArgs);
		SQLiteDatabase db = helper.getWritableDatabase();
		int count;
		db.beginTransaction();
		try {
			// Parts are deleted before messages because the part subquery reads the thread's
			// message rows. The returned count covers threads only.
			if (match == THREADS || match == THREADS_ID) {
				// A thread takes its messages and their parts with it.
				for (Long threadId : threadsOf(db, "threads", "_id", sel, args)) {
					String[] threadArg = { threadId.toString() };
					db.delete("part", "_id IN (SELECT attachment_id FROM message WHERE thread_id=?)", threadArg);
					db.delete("message", "thread_id=?", threadArg);
				}
				count = db.delete("threads", sel, args);
			} else if (match == MESSAGE || match == MESSAGE_ID) {
				// Thread ids are read before the delete, while the rows still exist.
				HashSet<Long> threads = threadsOf(db, "message", "thread_id", sel, args);
				count = db.delete("message", sel, args);
				for (Long threadId : threads) {
					updateThread(db, threadId.longValue());
				}
			} else if (match == PART || match == PART_ID) {
				HashSet<Long> threads = threadsOfParts(db, sel, args);
				count = db.delete("part", sel, args);
				for (Long threadId : threads) {
					updateThread(db, threadId.longValue());
				}
			} else {
				count = db.delete(TABLES[match], sel, args);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (count > 0) {
			notifyWrite(match);
		}
		return count;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (match(uri) != SCRAP) {
			throw new FileNotFoundException(uri.toString());
		}
		// Every scrap uri opens the same file at TEMP_IMAGE_PATH, with its folders created first;
		// mode is parsed as in "r" or "rw".
		File file = new File(ScrapSpaceContract.TEMP_IMAGE_PATH);
		file.getParentFile().mkdirs();
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	/** Messages, parts and threads change one another's rows, so a write to one notifies the others. */
	private void notifyWrite(int match) {
		android.content.ContentResolver resolver = getContext().getContentResolver();
		resolver.notifyChange(BASES[match], null);
		// Codes up to THREADS_ID cover messages, parts and threads. A write to parts, for example,
		// notifies the part, message and thread uris.
		if (match <= THREADS_ID) {
			if (BASES[match] != MessageContract.CONTENT_URI) {
				resolver.notifyChange(MessageContract.CONTENT_URI, null);
			}
			if (BASES[match] != SingleThreadUris.CONTENT_URI) {
				resolver.notifyChange(SingleThreadUris.CONTENT_URI, null);
			}
		}
	}

	private static boolean exists(SQLiteDatabase db, String table, long id) {
		Cursor c = db.query(table, new String[] { "_id" }, "_id=?", new String[] { Long.toString(id) }, null,
				null, null);
		try {
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}

	private static HashSet<Long> threadsOf(SQLiteDatabase db, String table, String column, String sel,
			String[] args) {
		HashSet<Long> ids = new HashSet<Long>();
		// A distinct query, so each id appears once.
		Cursor c = db.query(true, table, new String[] { column }, sel, args, null, null, null, null);
		try {
			while (c.moveToNext()) {
				ids.add(Long.valueOf(c.getLong(0)));
			}
		} finally {
			c.close();
		}
		return ids;
	}

	private static HashSet<Long> threadsOfParts(SQLiteDatabase db, String sel, String[] args) {
		HashSet<Long> ids = new HashSet<Long>();
		// The ids of the matched parts first, then the threads of the messages that use each one
		// as their attachment.
		for (Long partId : threadsOf(db, "part", "_id", sel, args)) {
			ids.addAll(threadsOf(db, "message", "thread_id", "attachment_id=?", new String[] { partId.toString() }));
		}
		return ids;
	}

	/** Recomputes a thread's summary from its messages. */
	static void updateThread(SQLiteDatabase db, long threadId) {
		String[] arg = { Long.toString(threadId) };
		ContentValues values = new ContentValues();
		// Each SUM of a comparison counts the rows where it is true. read becomes 1 only when no
		// message has read=0, error is set when any message has type 5, and has_attachment is set
		// when any message has an attachment_id above 0.
		Cursor c = db.rawQuery("SELECT COUNT(*), SUM(read=0), SUM(type=5), SUM(attachment_id>0)"
				+ " FROM message WHERE thread_id=?", arg);
		try {
			c.moveToFirst();
			values.put("message_count", Integer.valueOf(c.getInt(0)));
			values.put("read", Integer.valueOf(c.getInt(1) > 0 ? 0 : 1));
			values.put("error", Integer.valueOf(c.getInt(2) > 0 ? 1 : 0));
			values.put("has_attachment", Integer.valueOf(c.getInt(3) > 0 ? 1 : 0));
		} finally {
			c.close();
		}
		c = db.rawQuery("SELECT date, body, plus_type, type FROM message WHERE thread_id=?"
				+ " ORDER BY date DESC, _id DESC LIMIT 1", arg);
		try {
			if (c.moveToFirst()) {
				values.put("date", Long.valueOf(c.getLong(0)));
				values.put("snippet", c.getString(1));
				values.put("plus_type", Integer.valueOf(c.getInt(2)));
				values.put("type", Integer.valueOf(c.getInt(3)));
			} else {
				// With no messages left, only the snippet is cleared; date, plus_type and type
				// keep their old values.
				values.putNull("snippet");
			}
		} finally {
			c.close();
		}
		db.update("threads", values, "_id=?", arg);
	}

	/** The canonical id of an address: the same string, or the same phone number written otherwise. */
	static long getOrCreateAddress(SQLiteDatabase db, String address) {
		if (address == null) {
			// A null address is stored and matched as "".
			address = "";
		}
		// Scans every row in id order. An exact string match returns at once; otherwise the first
		// well-formed number that PhoneNumberUtils.compare finds equal is used. Only when neither
		// is found is a new row inserted.
		Cursor c = db.query("canonical_addresses", new String[] { "_id", "address" }, null, null, null, null, "_id");
		try {
			long same = 0;
			while (c.moveToNext()) {
				String known = c.getString(1);
				if (address.equals(known)) {
					return c.getLong(0);
				}
				if (same == 0 && known != null && PhoneNumberUtils.isWellFormedSmsAddress(address)
						&& PhoneNumberUtils.isWellFormedSmsAddress(known) && PhoneNumberUtils.compare(address, known)) {
					same = c.getLong(0);
				}
			}
			if (same > 0) {
				return same;
			}
		} finally {
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put("address", address);
		return db.insert("canonical_addresses", null, values);
	}

	/** The thread of exactly these recipients, created when missing. */
	static long getOrCreateThread(SQLiteDatabase db, List<String> recipients) {
		// The TreeSet sorts the ids and drops repeats, so recipient order and duplicates do not
		// matter; ids 12 and 3 give "3 12".
		TreeSet<Long> ids = new TreeSet<Long>();
		for (String recipient : recipients) {
			ids.add(Long.valueOf(getOrCreateAddress(db, recipient)));
		}
		String recipientIds = TextUtils.join(" ", ids);
		// The match is on the exact string, so a thread is found only for exactly the same set of
		// recipients.
		Cursor c = db.query("threads", new String[] { "_id" }, "recipient_ids=?", new String[] { recipientIds },
				null, null, "_id");
		try {
			if (c.moveToFirst()) {
				return c.getLong(0);
			}
		} finally {
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put("recipient_ids", recipientIds);
		// A new thread is dated now; updateThread fills in its summary when messages are added to
		// it.
		values.put("date", Long.valueOf(System.currentTimeMillis()));
		return db.insert("threads", null, values);
	}
}
