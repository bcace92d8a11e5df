/*
 * Checks that the new-message and send-failed notifications are built from, and cleared by, the
 * message rows. Each test writes rows through ComposeSupport.message, calls a
 * MessagingNotification update, then reads the posted notification back from the notification
 * manager shadow by its id: 123 for unread messages, 789 for failed sends. The steps inside each
 * test run in order on one store, so each later assertion depends on the rows that earlier steps
 * wrote. Rows of type 1 with read 0 count as unread here, and rows of type 5 count as failed.
 */
package cn.m15.isms.compose;

import static cn.m15.isms.compose.ComposeSupport.column;
import static cn.m15.isms.compose.ComposeSupport.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import cn.m15.isms.TestSupport;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.transaction.MessagingNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The new-message and send-failed notifications follow the message store. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		TestSupport.registerHostProviders();
		// Kept per test so that posted notifications can be looked up by id after each update.
		notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * String.valueOf turns a missing extra into the text "null" instead of throwing, so a failed
	 * assertion shows the missing value.
	 */
	private static String text(Notification n, String key) {
		return String.valueOf(n.extras.getCharSequence(key));
	}

	@Test
	public void unreadMessagesAreShownUntilRead() {
		message("13800000001", "hello", 1, 0);
		// With the second argument true the notification carries a sound; the call at 298 passes
		// false and expects none.
		MessagingNotification.blockingUpdateNewMessageIndicator(context, true, false);
		Notification one = notifications.getNotification(123);
		assertEquals("13800000001", text(one, Notification.EXTRA_TITLE));
		assertEquals("hello", text(one, Notification.EXTRA_TEXT));
		assertNotNull(one.sound);

		message("13800000002", "second", 1, 0);
		// An outgoing row that is already read, which must not be counted: only the rows from 289
		// and 296 are unread, hence "2 unread messages".
		message("13800000003", "mine", 2, 1);
		MessagingNotification.blockingUpdateNewMessageIndicator(context, false, false);
		Notification two = notifications.getNotification(123);
		assertEquals("2 unread messages", text(two, Notification.EXTRA_TEXT));
		assertNull(two.sound);
		Intent open = shadowOf(two.contentIntent).getSavedIntent();
		assertTrue(open.getComponent().getClassName().endsWith("ConversationActivity"));

		ContentValues read = new ContentValues();
		read.put("read", 1);
		// Marks every incoming row read, so the full update finds no unread rows and cancels
		// notification 123.
		context.getContentResolver().update(MessageContract.CONTENT_URI, read, "type=1", null);
		MessagingNotification.blockingUpdateAllNotifications(context);
		assertNull(notifications.getNotification(123));
	}

	@Test
	public void notificationSwitchOffShowsNothing() {
		// commit() writes synchronously, so the blocking update below already sees the switch
		// turned off.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notification_switch", false).commit();
		message("13800000001", "hello", 1, 0);
		MessagingNotification.blockingUpdateNewMessageIndicator(context, true, false);
		assertNull(notifications.getNotification(123));
	}

	@Test
	public void failedMessagesOpenTheirThreadAndClearThere() {
		long id = message("13800000009", "lost", 5, 0);
		// The thread id is read back so the failed notification's intent can be compared with it.
		long thread = column("thread_id", id);
		MessagingNotification.notifySendFailed(context, true);
		Notification failed = notifications.getNotification(789);
		Intent open = shadowOf(failed.contentIntent).getSavedIntent();
		assertTrue(MessagingNotification.isFailedToDeliver(open));
		// The extra key is spelled "thread_Id", with a capital I, as the code under test reads it.
		assertEquals(thread, open.getLongExtra("thread_Id", 0));

		// Clearing for some other thread leaves the notification in place; only the failed row's
		// own thread clears it.
		MessagingNotification.updateSendFailedNotificationForThread(context, thread + 1);
		assertNotNull(notifications.getNotification(789));
		MessagingNotification.updateSendFailedNotificationForThread(context, thread);
		assertNull(notifications.getNotification(789));

		// A second failed row, in a second thread; with two failures the text shows a count and
		// the intent opens ConversationActivity instead.
		message("13800000008", "lost too", 5, 0);
		MessagingNotification.updateSendFailedNotification(context);
		Notification two = notifications.getNotification(789);
		assertEquals("2 messages could not be sent.", text(two, Notification.EXTRA_TEXT));
		assertTrue(shadowOf(two.contentIntent).getSavedIntent().getComponent().getClassName().endsWith("ConversationActivity"));

		ContentValues sent = new ContentValues();
		sent.put("type", 2);
		// A null selection updates every row to type 2, so no failed rows remain and 789 is
		// cancelled.
		context.getContentResolver().update(MessageContract.CONTENT_URI, sent, null, null);
		MessagingNotification.updateSendFailedNotification(context);
		assertNull(notifications.getNotification(789));
	}
}
