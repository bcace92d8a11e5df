/*
 * Tests the app's message content provider through Robolectric's ContentResolver. insertMessage
 * adds a received row with no thread_id, so the provider has to choose the thread. threadOf reads
 * back the thread the provider picked, and thread reads that thread's summary row. The first test
 * checks that rows are grouped by address, that the summary follows inserts, read updates and
 * deletes, and that the canonical-address and thread-id lookups agree with it. The second checks
 * attachment columns joined from the part table, a selection carrying GROUP BY, a DISTINCT
 * projection and the settings row.
 */
package cn.m15.isms.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IsmsProviderTest {
	/**
	 * Taken once per test instance from the Robolectric application, so every helper reaches the
	 * same provider and sees the rows the other helpers wrote.
	 */
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * The row is always type 1 and has no thread_id. sys_threadid is derived from plusType so that
	 * grouped rows can be told apart: plus_type 1 gives 41 and plus_type 3 gives 43.
	 */
	private long insertMessage(String address, String body, long date, int read, long attachmentId, int plusType) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("date", date);
		v.put("read", read);
		v.put("type", 1);
		v.put("plus_type", plusType);
		v.put("attachment_id", attachmentId);
		v.put("sys_threadid", 40 + plusType);
		Uri uri = resolver.insert(MessageContract.CONTENT_URI, v);
		// The returned Uri must start with the "message" segment, and its last segment is parsed
		// as the new row id. A non-numeric segment makes parseLong throw.
		assertEquals("message", uri.getPathSegments().get(0));
		return Long.parseLong(uri.getLastPathSegment());
	}

	/**
	 * The projection order fixes the indexes that the tests read: 0 message_count, 1 read, 2
	 * snippet, 3 date, 4 has_attachment, 5 recipient_ids. moveToFirst is not checked, so an
	 * unknown thread fails at the first getter.
	 */
	private Cursor thread(long threadId) {
		Cursor c = resolver.query(ContentUris.withAppendedId(SingleThreadUris.CONTENT_URI, threadId), new String[] {
				"message_count", "read", "snippet", "date", "has_attachment", "recipient_ids" }, null, null, null);
		c.moveToFirst();
		return c;
	}

	private long threadOf(long messageId) {
		Cursor c = resolver.query(MessageContract.CONTENT_URI, new String[] { "thread_id" }, "_id=?",
				new String[] { Long.toString(messageId) }, null);
		c.moveToFirst();
		return c.getLong(0);
	}

	@Test
	public void messageWithoutThreadLandsInThreadOfItsAddress() {
		// The first two numbers differ only by the +86 prefix and are expected in one thread. The
		// third number gets its own thread, so its date of 1500 never affects the first thread's
		// summary.
		long first = insertMessage("13800000001", "hello", 1000, 1, 0, 1);
		long second = insertMessage("+8613800000001", "again", 2000, 0, 0, 3);
		long other = insertMessage("13900000002", "other", 1500, 1, 0, 1);
		long threadId = threadOf(first);
		assertEquals(threadId, threadOf(second));
		Cursor t = thread(threadId);
		// Two messages in the thread, and read is 0 because "again" was inserted unread. The
		// snippet and date come from the newest row (2000), not from the first row inserted.
		assertEquals(2, t.getInt(0));
		assertEquals(0, t.getInt(1));
		assertEquals("again", t.getString(2));
		assertEquals(2000, t.getLong(3));
		// The first canonical address row's id must equal the thread's recipient_ids, and its
		// address keeps the form of the first insert, without +86.
		Cursor a = resolver.query(ProviderUris.CANONICAL_ADDRESSES, null, null, null, null);
		a.moveToFirst();
		assertEquals(t.getString(5), a.getString(0));
		assertEquals("13800000001", a.getString(1));
		// the THREAD_ID uri answers the same thread for the same recipient
		Cursor id = resolver.query(ProviderUris.THREAD_ID.buildUpon().appendQueryParameter("recipient",
				"13800000001").build(), null, null, null, null);
		id.moveToFirst();
		assertEquals(threadId, id.getLong(0));
		// marking read, then deleting the newest message, brings the summary back
		ContentValues read = new ContentValues();
		read.put("read", 1);
		// Only unread rows of this thread are updated. The summary's read flag turns to 1 once no
		// unread row is left.
		resolver.update(MessageContract.CONTENT_URI, read, "thread_id=? and read=0",
				new String[] { Long.toString(threadId) });
		assertEquals(1, thread(threadId).getInt(1));
		// Deleting the newest row makes the count drop to 1 and the snippet fall back to "hello".
		// The other address's thread must still hold exactly one message.
		resolver.delete(ContentUris.withAppendedId(MessageContract.CONTENT_URI, second), null, null);
		t = thread(threadId);
		assertEquals(1, t.getInt(0));
		assertEquals("hello", t.getString(2));
		assertEquals(1, thread(threadOf(other)).getInt(0));
	}

	@Test
	public void joinedPartsGroupByAndDistinct() {
		ContentValues p = new ContentValues();
		p.put("mime_type", "image/jpeg");
		p.put("filename", "a.jpg");
		// The part is inserted first so that its generated id can serve as m1's attachment_id.
		// thread() column 4 then reports 1 for the thread.
		Uri part = resolver.insert(PartUris.CONTENT_URI, p);
		long partId = Long.parseLong(part.getLastPathSegment());
		long m1 = insertMessage("13800000001", "pic", 1000, 1, partId, 1);
		insertMessage("13800000001", "b", 2000, 1, 0, 3);
		insertMessage("13800000001", "c", 3000, 1, 0, 1);
		long threadId = threadOf(m1);
		assertEquals(1, thread(threadId).getInt(4));

		// The selection is concatenated rather than bound. type<>3 keeps all three rows, since
		// insertMessage always writes type 1. With _id ascending the first row is m1, and columns
		// 11 and 14 carry the joined part's mime_type and filename.
		Cursor c = resolver.query(MessageContract.CONTENT_URI, new String[] { "_id", "thread_id", "address", "body",
				"date", "plus_type", "type", "status", "locked", "attachment_id", "local_path", "mime_type",
				"resource_id", "thumbnail", "filename" }, "thread_id=" + threadId + " and type<>3", null, "_id asc");
		assertEquals(3, c.getCount());
		c.moveToFirst();
		assertEquals(m1, c.getLong(0));
		assertEquals("image/jpeg", c.getString(11));
		assertEquals("a.jpg", c.getString(14));
		// The _aid column of the part table matches the part's id, so exactly one row is expected.
		Cursor aid = resolver.query(PartUris.CONTENT_URI, new String[] { "mime_type" }, "_aid=?",
				new String[] { Long.toString(partId) }, null);
		assertEquals(1, aid.getCount());

		String[] arg = { Long.toString(threadId) };
		// The stray ')' and '(' give valid SQL only when the selection is wrapped in one pair of
		// parentheses. plus_type 1 keeps m1 and "c", which both have sys_threadid 41, and drops
		// "b" (plus_type 3, 43). That leaves one group, 41.
		Cursor grouped = resolver.query(MessageContract.CONTENT_URI, new String[] { "_id", "sys_threadid" },
				"thread_id=? and (plus_type='1' or plus_type='2')) GROUP BY (sys_threadid", arg, null);
		assertEquals(1, grouped.getCount());
		grouped.moveToFirst();
		assertEquals(41, grouped.getLong(1));
		// The three rows hold plus_type values 1, 3 and 1, so DISTINCT yields 2 rows.
		Cursor distinct = resolver.query(MessageContract.CONTENT_URI, new String[] { "distinct plus_type" },
				"thread_id=?", arg, null);
		assertEquals(2, distinct.getCount());

		// No settings row was inserted by the test, yet exactly one row is expected.
		Cursor settings = resolver.query(SettingsContract.CONTENT_URI, new String[] { "my_user_id" }, null, null, null);
		assertNotNull(settings);
		assertEquals(1, settings.getCount());
	}
}
