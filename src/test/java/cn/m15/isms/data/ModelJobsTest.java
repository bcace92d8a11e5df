/*
 * Exercises the data model's background jobs against the real providers: contact lookup, thread
 * delete, message delete, marking threads read and turning URIs into threads. Each test seeds rows
 * through TestSupport, starts a job, and then waits with await. await polls a condition while
 * idling the main looper, so results posted back from worker threads are delivered. count and
 * TestSupport.value read the stores back to check what each job left. Contact and Conversation
 * answer from process-wide caches, so the URI test refills them before looking anything up.
 */
package cn.m15.isms.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import cn.m15.isms.TestSupport;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.PartUris;
import cn.m15.isms.provider.PlusContract;
import cn.m15.isms.provider.SingleThreadUris;
import cn.m15.isms.util.MessageDeleter;
import cn.obvira.data.Channel;
import cn.obvira.data.Contact;
import cn.obvira.data.Conversation;
import cn.obvira.data.RecipientIdCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The data model's jobs through the real provider, host data put in through the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ModelJobsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	@Before
	public void setUp() {
		// Runs before every test, so each one starts with the host providers registered.
		TestSupport.registerHostProviders();
	}

	/**
	 * Counts the rows matching a raw where clause, with null matching every row;
	 * try-with-resources closes the cursor.
	 */
	private int count(Uri uri, String where) {
		try (Cursor c = resolver.query(uri, null, where, null, null)) {
			return c.getCount();
		}
	}

	/** Runs the main looper until the condition holds (background threads do the work). */
	private static void await(Callable<Boolean> done) throws Exception {
		// Polls at most 500 times, 10 ms apart, so about five seconds. Each round idles the main
		// looper so callbacks posted from background threads can run. The final assert fails the
		// test if the condition never held.
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	@Test
	public void contactIsFoundByNumberWithNameAndChannels() {
		TestSupport.putContact(context, 7, "Zhang San", "13800000001");
		ContentValues buddy = new ContentValues();
		buddy.put("person_id", 7);
		buddy.put("user_name", "sip:700@fetion.example");
		buddy.put("phone", "13800000001");
		buddy.put("plus_type", 4);
		buddy.put("my_user_id", "0");
		resolver.insert(PlusContract.CONTENT_URI, buddy);

		// The lookup carries +86, spaces and dashes, yet must find contact 7, which is stored as
		// 13800000001.
		Contact contact = Contact.get("+86 138-0000-0001", true);
		assertEquals("Zhang San", contact.getName());
		assertTrue(contact.existsInDatabase());
		// First channel is the phone number itself; the second is the buddy row inserted above,
		// with its plus_type 4 and sip user name.
		ArrayList channels = contact.getChannels();
		assertEquals(2, channels.size());
		assertEquals("13800000001", ((Channel) channels.get(0)).address);
		assertEquals(4, ((Channel) channels.get(1)).plusType);
		assertEquals("sip:700@fetion.example", ((Channel) channels.get(1)).address);
		// the same number written otherwise is the same shared contact, short numbers too
		assertSame(contact, Contact.get("13800000001", true));
		Contact shortNumber = Contact.get("110", true);
		// Looking up a different short number between the two 110 lookups checks that the cache
		// keeps 110 rather than only the last lookup.
		Contact.get("12345", true);
		assertSame(shortNumber, Contact.get("110", true));
		// a sip address without a host is named by its user part
		assertEquals("alice", Contact.get("sip:alice", true).getName());
	}

	@Test
	public void deletingAThreadRemovesItsMessagesAndThePhoneThread() throws Exception {
		// The first two messages share a number and so a thread; the third number's message is the
		// one row that must survive the delete.
		long message = TestSupport.putMirroredSms(context, "13800000002", "hi", 1000);
		TestSupport.putMirroredSms(context, "13800000002", "again", 2000);
		TestSupport.putMirroredSms(context, "13900000003", "other", 3000);
		long threadId = TestSupport.value(context, MessageContract.CONTENT_URI, "thread_id", "_id=" + message);
		long phoneThread = TestSupport.value(context, MessageContract.CONTENT_URI, "sys_threadid", "_id=" + message);
		// the message carries a picture
		ContentValues picture = new ContentValues();
		picture.put("mime_type", "image/jpeg");
		ContentValues attached = new ContentValues();
		// The part's id is the last path segment of its insert URI; storing it as attachment_id
		// ties the picture to the first message.
		attached.put("attachment_id", Long.parseLong(resolver.insert(PartUris.CONTENT_URI, picture).getLastPathSegment()));
		resolver.update(ContentUris.withAppendedId(MessageContract.CONTENT_URI, message), attached, null, null);
		// One-element array so the anonymous handler can pass back the token it received; 1801 is
		// only the token given to startDelete, echoed by onDeleteComplete.
		final int[] token = { 0 };
		Conversation.startDelete(context, new AsyncQueryHandler(resolver) {
			@Override
			protected void onDeleteComplete(int t, Object cookie, int result) {
				token[0] = t;
			}
		}, 1801, threadId);
		await(() -> token[0] == 1801);
		assertEquals(0, count(ContentUris.withAppendedId(SingleThreadUris.CONTENT_URI, threadId), null));
		assertEquals(1, count(MessageContract.CONTENT_URI, null));
		assertEquals("the picture goes with its message", 0, count(PartUris.CONTENT_URI, null));
		// phoneThread is the sys_threadid read before the delete; the host SMS store must hold no
		// rows for that thread afterwards.
		assertEquals(0, count(TestSupport.SMS, "thread_id=" + phoneThread));
	}

	@Test
	public void deletingAMirroredMessageDeletesItsPhoneSmsNotABuddy() throws Exception {
		long message = TestSupport.putMirroredSms(context, "13800000009", "bye", 1000);
		ContentValues buddy = new ContentValues();
		// A buddy whose user_name carries a number differing only in its last digit; the delete
		// must leave it, so the plus table still has one row.
		buddy.put("user_name", "86.13800000008");
		buddy.put("plus_type", 3);
		resolver.insert(PlusContract.CONTENT_URI, buddy);
		MessageDeleter.deleteMessage(context, message);
		// Waits on the host SMS store because the phone-side delete finishes on another thread.
		await(() -> count(TestSupport.SMS, null) == 0);
		assertEquals(0, count(MessageContract.CONTENT_URI, null));
		assertEquals(1, count(PlusContract.CONTENT_URI, null));
	}

	@Test
	public void markingThreadsReadClearsTheirUnreadState() throws Exception {
		long a = TestSupport.putMirroredSms(context, "13800000004", "one", 1000);
		long b = TestSupport.putMirroredSms(context, "13800000005", "two", 2000);
		long c = TestSupport.putMirroredSms(context, "13800000006", "left unread", 3000);
		// A set of the two thread ids of a and b; c's thread is left out, so exactly one thread
		// should stay unread.
		Conversation.markAllMessagesAsRead(context, new HashSet(Arrays.asList(
				TestSupport.value(context, MessageContract.CONTENT_URI, "thread_id", "_id=" + a),
				TestSupport.value(context, MessageContract.CONTENT_URI, "thread_id", "_id=" + b))));
		await(() -> count(SingleThreadUris.CONTENT_URI, "read=0") == 1);
		assertEquals(0, TestSupport.value(context, MessageContract.CONTENT_URI, "read", "_id=" + c));
		// The host SMS store also keeps exactly one unread row, the mirror of c.
		assertEquals(1, count(TestSupport.SMS, "read=0"));
	}

	@Test
	public void composeUrisResolveToTheirThread() throws Exception {
		long message = TestSupport.putMirroredSms(context, "13800000007", "hi", 1000);
		long threadId = TestSupport.value(context, MessageContract.CONTENT_URI, "thread_id", "_id=" + message);
		// the caches are process-wide: let them catch up with this test's fresh store
		RecipientIdCache.fill();
		await(() -> !Conversation.loadingThreads());
		Conversation.updateConversations(context);

		Conversation conv = Conversation.get(context, ContentUris.withAppendedId(SingleThreadUris.CONTENT_URI, threadId), true);
		assertEquals(threadId, conv.getThreadId());
		assertEquals("13800000007", conv.getRecipients().serialize());
		// A smsto: URI with the same number must resolve to the very same cached Conversation
		// object.
		assertSame(conv, Conversation.get(context, Uri.parse("smsto:13800000007"), true));
		// An unknown number with a query string gets a new thread, and its recipients hold only
		// the number, not the body part.
		Conversation fresh = Conversation.get(context, Uri.parse("sms:13900000008?body=x"), true);
		assertTrue(fresh.getThreadId() > 0);
		assertEquals("13900000008", fresh.getRecipients().serialize());
	}
}
