/*
 * Tests the incoming-message pop-up over SMS rows that are written to the app's message store and
 * checked in the phone's SMS store too. Each test opens the pop-up with a message id while holding
 * the contacts provider's lock, so the screen shows the message before any sender lookup can
 * answer. Later messages arrive through onNewIntent and queue behind the first. The tests cover
 * paging by button and by swipe, dismiss marking read in both stores, quick replies queued as SMS
 * or chat messages, refusal of empty replies, delete after confirmation, the long-press channel
 * list, and the open and close buttons.
 */
package cn.m15.isms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.m15.isms.R;
import cn.m15.isms.TestSupport;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.transaction.SmsMessageSender;

import com.android.providers.contacts.ContactsProvider2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The incoming-message pop-up over messages received into the SMS-store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PopupTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();
	/**
	 * Assigned in setUp; open() synchronizes on it to hold back contact queries.
	 */
	private LockedContacts contacts;

	/** The contacts stand-in; while a test holds its lock, lookups from the app's other threads wait. */
	public static class LockedContacts extends ContactsProvider2 {
		@Override
		public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return super.query(uri, projection, selection, args, order);
		}
	}

	@Before
	public void setUp() {
		TestSupport.registerHostProviders();
		// Registered under the contacts authority, so this locking provider answers the app's
		// contact queries in these tests.
		contacts = Robolectric.setupContentProvider(LockedContacts.class, "com.android.contacts");
		TestSupport.putContact(context, 1, "Zhang San", "13800000001");
		// the app's process has just started: its contact cache is cold
		ScreensSupport.freshThreadIds(context);
	}

	private static Intent popIntent(long messageId) {
		// Builds the pop-up's start intent, carrying the message id under the messageId extra.
		return new Intent("cn.m15.plus.pop_start").putExtra("messageId", messageId);
	}

	private ActivityController<PopActivity> open(long messageId) throws Exception {
		Intent intent = popIntent(messageId).setClass(context, PopActivity.class);
		final ActivityController<PopActivity> controller;
		// as on a phone, the sender's lookup answers only after the pop-up has shown the message
		synchronized (contacts) {
			// setup() runs the lifecycle through resume while the lock is held, so the sender
			// lookup cannot complete yet.
			controller = Robolectric.buildActivity(PopActivity.class, intent).setup();
			// Waiting inside the lock proves the message is queued and shown before the lookup can
			// answer.
			ScreensSupport.waitFor(() -> controller.get().pendingMessages.size() == 1);
		}
		return controller;
	}

	@Test
	public void pagesDismissesAndRepliesToPendingMessages() throws Exception {
		// Two messages from different senders; only the first sender's number belongs to the
		// seeded contact.
		final long first = TestSupport.putMirroredSms(context, "13800000001", "first", 1000);
		long second = TestSupport.putMirroredSms(context, "13900000002", "second", 2000);
		ActivityController<PopActivity> controller = open(first);
		final PopActivity pop = controller.get();
		// the sender's contact is looked up after the item is shown; the header follows
		ScreensSupport.waitFor(() -> "Zhang San".equals(pop.nameText.getText().toString()));
		assertEquals("Zhang San", pop.nameText.getText().toString());
		assertEquals("first", pop.attachmentText.getText().toString());
		// With a single pending message the next button is hidden.
		assertEquals(View.GONE, pop.nextButton.getVisibility());

		// a later message arrives through onNewIntent and is queued behind the first
		controller.newIntent(popIntent(second));
		ScreensSupport.waitFor(() -> pop.pendingMessages.size() == 2);
		assertEquals(View.VISIBLE, pop.nextButton.getVisibility());
		// next and previous page through them, wrapping at the ends
		pop.nextButton.performClick();
		assertEquals(1, pop.currentIndex);
		pop.nextButton.performClick();
		assertEquals(0, pop.currentIndex);
		pop.previousButton.performClick();
		assertEquals(1, pop.currentIndex);
		pop.previousButton.performClick();
		assertEquals(0, pop.currentIndex);

		// dismiss marks the message read, in the app store and in the phone's thread
		pop.findViewById(R.id.dismiss_button).performClick();
		// The marking runs off the main thread, so the test waits until both the app row and the
		// phone row read 1.
		ScreensSupport.waitFor(() -> TestSupport.value(context, MessageContract.CONTENT_URI, "read", "_id=" + first) == 1
				&& TestSupport.value(context, TestSupport.SMS, "read", "address='13800000001'") == 1);
		assertEquals(1, TestSupport.value(context, TestSupport.SMS, "read", "address='13800000001'"));
		// The second sender's phone thread stays unread until the reply below.
		assertEquals(0, TestSupport.value(context, TestSupport.SMS, "read", "address='13900000002'"));
		// Dismiss removes the current message from the pending list, which leaves one.
		assertEquals(1, pop.pendingMessages.size());

		// the quick reply to the last one is queued as an SMS to its sender and the pop-up closes
		((EditText) pop.findViewById(R.id.message_input)).setText("see you");
		pop.findViewById(R.id.send_button).performClick();
		// The screen finishes at once; the queueing and the marking happen afterwards on
		// background threads.
		assertTrue(pop.isFinishing());
		// the reply thread ends by starting the send queue's service, the mark-read thread by marking the phone's thread
		ScreensSupport.waitFor(() -> shadowOf(pop).peekNextStartedService() != null
				&& TestSupport.value(context, TestSupport.SMS, "read", "address='13900000002'") == 1);
		assertEquals(SmsMessageSender.ACTION_SEND_MESSAGE, shadowOf(pop).getNextStartedService().getAction());
		// The reply is written to the app's message store with type 6 and the second sender's
		// address.
		assertEquals(6, TestSupport.value(context, MessageContract.CONTENT_URI, "type", "body='see you' and address='13900000002'"));
	}

	@Test
	public void emptyReplyIsRefusedAndDeleteRemovesAfterConfirming() throws Exception {
		final long id = TestSupport.putMirroredSms(context, "13800000001", "to delete", 1000);
		PopActivity pop = open(id).get();
		// With an empty input, send does nothing and the screen stays open.
		pop.findViewById(R.id.send_button).performClick();
		assertTrue("nothing typed: nothing sent", !pop.isFinishing());
		EditText input = (EditText) pop.findViewById(R.id.message_input);
		input.setText("typed");
		// Typing and then clearing checks that a field emptied after being filled is refused as
		// well.
		input.setText("");
		pop.findViewById(R.id.send_button).performClick();
		assertTrue("cleared: nothing sent", !pop.isFinishing());
		// The same -1 that marks the deleted row further down is expected here, so no type-6 reply
		// row was written.
		assertEquals(-1, TestSupport.value(context, MessageContract.CONTENT_URI, "_id", "type=6"));

		pop.findViewById(R.id.delete_button).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the confirm click's work run before the test checks that the
		// screen is finishing.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(pop.isFinishing());
		// The row is deleted off the main thread, so the test waits until the lookup returns -1.
		ScreensSupport.waitFor(() -> TestSupport.value(context, MessageContract.CONTENT_URI, "_id", "_id=" + id) == -1);
		assertEquals(-1, TestSupport.value(context, MessageContract.CONTENT_URI, "_id", "_id=" + id));
	}

	@Test
	public void longPressOnSendOffersTheSendersChannels() throws Exception {
		// Gives contact 1 a second number; the wait below expects the sender to have two channels.
		TestSupport.putContact(context, 1, "Zhang San", "13700000001");
		final PopActivity pop = open(TestSupport.putMirroredSms(context, "13800000001", "hello", 1000)).get();
		// The channels fill in after the contact lookup, so their count is awaited before the long
		// press.
		ScreensSupport.waitFor(() -> pop.getCurrentMessage().channels.size() == 2);
		pop.findViewById(R.id.send_button).performLongClick();
		ListView channels = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.channel);
		java.util.ArrayList<String> shown = new java.util.ArrayList<String>();
		for (int i = 0; i < channels.getAdapter().getCount(); i++) {
			// Rows are built through the adapter rather than laid out, so every entry is read
			// whatever the dialog's size.
			View row = channels.getAdapter().getView(i, null, channels);
			shown.add(((TextView) row.findViewById(R.id.name)).getText() + " / "
					+ ((TextView) row.findViewById(R.id.tvAddress)).getText());
		}
		// the number it came from, then the contact's other number
		assertEquals("[SMS  13800000001 / " + pop.getString(R.string.compose_title_dialog_sms) + ", SMS  13700000001 / "
				+ pop.getString(R.string.compose_title_dialog_sms) + "]", shown.toString());
		// Picking the second channel switches the reply address to the contact's other number,
		// while the shown name stays the same.
		channels.performItemClick(null, 1, 1);
		assertEquals("13700000001", pop.selectedChannel.address);
		assertEquals("13700000001", pop.addressText.getText().toString());
		assertEquals("Zhang San", pop.nameText.getText().toString());
	}

	@Test
	public void swipePagesALongReplyIsCutAndOpenGoesToTheThread() throws Exception {
		long first = TestSupport.putMirroredSms(context, "13800000001", "first", 1000);
		ActivityController<PopActivity> controller = open(first);
		final PopActivity pop = controller.get();
		controller.newIntent(popIntent(TestSupport.putMirroredSms(context, "13900000002", "second", 2000)));
		ScreensSupport.waitFor(() -> pop.pendingMessages.size() == 2);
		// a left swipe over the message: down, move and up within 40 ms
		long t = android.os.SystemClock.uptimeMillis();
		// The pointer moves 200 pixels left, from x 300 to x 100, within 40 ms, and the screen
		// pages from index 0 to 1.
		pop.onTouch(pop.viewFlipper, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		pop.onTouch(pop.viewFlipper, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 100, 0));
		pop.onTouch(pop.viewFlipper, MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 100, 0));
		assertEquals(1, pop.currentIndex);

		EditText input = (EditText) pop.findViewById(R.id.message_input);
		// A 500-character string is set, but the field keeps only 420 characters.
		input.setText(new String(new char[500]).replace('\0', 'a'));
		assertEquals(420, input.length());

		pop.findViewById(R.id.open_button).performClick();
		Intent compose = shadowOf(pop).getNextStartedActivity();
		assertEquals(ComposeMessageActivity.class.getName(), compose.getComponent().getClassName());
		// The compose intent carries the thread of the current message, which is the second one
		// after the swipe, under the thread_Id extra.
		assertEquals(TestSupport.value(context, MessageContract.CONTENT_URI, "thread_id", "body='second'"), compose.getLongExtra("thread_Id", 0));
		assertTrue(pop.isFinishing());

		// A new pop-up for the first message checks that close finishes the screen without a
		// reply.
		PopActivity other = open(first).get();
		other.findViewById(R.id.close_button).performClick();
		assertTrue(other.isFinishing());
	}

	@Test
	public void aChatMessageIsAnsweredOnChat() throws Exception {
		ContentValues v = new ContentValues();
		v.put("address", "13800000001");
		v.put("body", "over chat");
		v.put("date", 1000L);
		v.put("read", 0);
		v.put("type", 1);
		// The incoming row gets plus_type 3, and the reply below is expected to carry the same
		// value.
		v.put("plus_type", 3);
		PopActivity pop = open(Long.parseLong(resolver.insert(MessageContract.CONTENT_URI, v).getLastPathSegment())).get();
		((EditText) pop.findViewById(R.id.message_input)).setText("ok");
		pop.findViewById(R.id.send_button).performClick();
		// Two broadcasts are expected: the read notice first and the send request last.
		ScreensSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() == 2);
		assertEquals(3, TestSupport.value(context, MessageContract.CONTENT_URI, "plus_type", "body='ok'"));
		// Unlike the SMS reply's type 6, this reply is stored with type 4.
		assertEquals("queued for the chat channel", 4, TestSupport.value(context, MessageContract.CONTENT_URI, "type", "body='ok'"));
		java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("cn.m15.isms.ICHAT_READ", sent.get(0).getAction());
		assertEquals("cn.m15.isms.ICHAT_SEND", sent.get(sent.size() - 1).getAction());
	}
}
