/*
 * Follows an SMS from the compose screen through the message store, IsmsService and the radio,
 * which is the ISms proxy from ComposeSupport with its sends recorded by ShadowSmsManager. Started
 * services are only recorded, so forwardToService takes the next recorded start and delivers it to
 * a single IsmsService controller that it creates on first use and then reuses. radioReports plays
 * the radio's answer by firing the sent PendingIntent of the last part. As traced by the
 * assertions, a row goes from type 6 (queued) to 4 while the radio has it, then to 2 on success or
 * 5 on failure. Further tests cover the menu resend, requeueing after a no-service answer or a
 * boot, and chat threads with resending turned on.
 */
package cn.m15.isms.compose;

import static cn.m15.isms.compose.ComposeSupport.column;
import static cn.m15.isms.compose.ComposeSupport.message;
import static cn.m15.isms.compose.ComposeSupport.open;
import static cn.m15.isms.compose.ComposeSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import cn.m15.isms.R;
import cn.m15.isms.TestSupport;
import cn.m15.isms.activity.ComposeMessageActivity;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.PlusContract;
import cn.m15.isms.service.IsmsService;
import cn.m15.isms.xmpp.IChatManager;
import cn.obvira.data.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;

/** An SMS goes from the compose screen through the queue, the service and the radio; failures and boot. */
@RunWith(RobolectricTestRunner.class)
public class SmsSendTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final android.content.Context context = app;
	private ShadowSmsManager radio;
	/**
	 * Null until the first forwardToService of a test; after that, the same service instance gets
	 * every forwarded intent.
	 */
	private ServiceController<IsmsService> service;

	@Before
	public void setUp() {
		TestSupport.registerHostProviders();
		radio = shadowOf(SmsManager.getDefault());
		ComposeSupport.installRadio();
	}

	/** The intent SmsReceiver handed to IsmsService, delivered to the service as the system would. */
	private Intent forwardToService(String action) throws Exception {
		// Queueing runs in the background, so the test polls until any service start is recorded.
		waitFor(() -> {
			Intent next = shadowOf(app).peekNextStartedService();
			return next != null;
		});
		// Taking the start removes it, so the next call waits for the following one.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(action, start.getAction());
		if (service == null) {
			// Created once, so the state of a queue or a send carries over between forwarded
			// intents.
			service = Robolectric.buildService(IsmsService.class, start).create();
		}
		// Delivered with flags 0 and start id 1.
		service.withIntent(start).startCommand(0, 1);
		return start;
	}

	private long rowWithBody(String body) {
		Cursor c = context.getContentResolver().query(MessageContract.CONTENT_URI, new String[] { "_id" },
				"body=?", new String[] { body }, "_id desc");
		// Ordered newest first, so a resent copy with the same body is found before the old row;
		// -1 when there is none.
		long id = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		return id;
	}

	/** Waits for the radio to get text, then reports the result of its last part as the radio would. */
	private ShadowSmsManager.TextMultipartParams radioReports(String text, int resultCode) throws Exception {
		// Waits until the recorded multipart send holds this text among its parts.
		waitFor(() -> radio.getLastSentMultipartTextMessageParams() != null
				&& radio.getLastSentMultipartTextMessageParams().getParts().contains(text));
		ShadowSmsManager.TextMultipartParams params = radio.getLastSentMultipartTextMessageParams();
		// Cleared so that a later call waits for a new send instead of matching this one.
		radio.clearLastSentMultipartTextMessageParams();
		// Only the last part's sent intent is fired; for a one-part text that is its only intent.
		PendingIntent last = params.getSentIntents().get(params.getSentIntents().size() - 1);
		last.send(context, resultCode, null);
		shadowOf(Looper.getMainLooper()).idle();
		return params;
	}

	/** The queue's service sends text, the radio answers resultCode, and the service takes the answer. */
	private void sendsWithRadioResult(String text, int resultCode) throws Exception {
		// The order matches the real path: the queue starts the send, the radio answers, and the
		// receiver forwards MESSAGE_SENT.
		forwardToService("com.mms.mms.transaction.SEND_MESSAGE");
		radioReports(text, resultCode);
		forwardToService("com.android.mms.transaction.MESSAGE_SENT");
	}

	private String send(ComposeMessageActivity activity, String text) {
		((EditText) activity.findViewById(R.id.conversation_input)).setText(text);
		activity.findViewById(R.id.conversation_send).performClick();
		return text;
	}

	@Test
	public void typedSmsIsQueuedSentAndMovedToSent() throws Exception {
		// A received, read row creates the thread that the screen opens.
		long thread = column("thread_id", message("13800000001", "hi", 1, 1));
		String text = send(open(thread), "see you at six");
		waitFor(() -> rowWithBody(text) > 0);
		long id = rowWithBody(text);
		// The typed text first lands as a queued row in the same thread.
		assertEquals(6, column("type", id));
		assertEquals(thread, column("thread_id", id));

		forwardToService("com.mms.mms.transaction.SEND_MESSAGE");
		assertEquals("13800000001", radioReports(text, Activity.RESULT_OK).getDestinationAddress());
		// While the radio's answer is pending, the row has type 4.
		assertEquals(4, column("type", id));
		Intent sent = forwardToService("com.android.mms.transaction.MESSAGE_SENT");
		assertEquals(Activity.RESULT_OK, sent.getIntExtra("result", -1));
		// The forwarded intent carries the radio result and the uri of the sent row.
		assertEquals(Uri.withAppendedPath(MessageContract.CONTENT_URI, Long.toString(id)), sent.getData());
		// The move to sent happens in the background after MESSAGE_SENT, hence the polling.
		waitFor(() -> column("type", id) == 2);
	}

	@Test
	public void failedSmsNotifiesAndIsResentFromTheMenu() throws Exception {
		long thread = column("thread_id", message("13800000002", "hi", 1, 1));
		String text = send(open(thread), "are you there");
		waitFor(() -> rowWithBody(text) > 0);
		long id = rowWithBody(text);
		sendsWithRadioResult(text, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		NotificationManager nm = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getNotification(789) != null);
		// A generic failure leaves the row at type 5 and posts notification 789.
		assertEquals(5, column("type", id));

		ComposeMessageActivity again = open(thread);
		ListView list = (ListView) again.findViewById(R.id.conversation_message_list);
		// Two rows: the received "hi" and the failed text; the context menu is then built for the
		// second row.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		list.showContextMenuForChild(list.getChildAt(1));
		ContextMenuBuilder menu = new ContextMenuBuilder(again);
		list.createContextMenu(menu);
		// Items 30 and 18 are the menu's resend and delete entries; 30 is then run.
		assertEquals("Resend", menu.findItem(30).getTitle().toString());
		assertEquals("Delete message", menu.findItem(18).getTitle().toString());
		menu.performIdentifierAction(30, 0);
		// Resending deletes the old row, so column returns -1, and queues a new row with the same
		// body, which starts the service again.
		waitFor(() -> column("type", id) == -1 && shadowOf(app).peekNextStartedService() != null);
		assertEquals(6, column("type", rowWithBody(text)));
		assertEquals("com.mms.mms.transaction.SEND_MESSAGE", shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void smsWithoutServiceIsQueuedAndSentWhenServiceReturns() throws Exception {
		long thread = column("thread_id", message("13800000004", "hi", 1, 1));
		String text = send(open(thread), "no signal here");
		waitFor(() -> rowWithBody(text) > 0);
		long id = rowWithBody(text);
		sendsWithRadioResult(text, SmsManager.RESULT_ERROR_NO_SERVICE);
		// A no-service answer takes the row out of type 4 back to queued (6), not to failed.
		waitFor(() -> column("type", id) != 4);
		assertEquals("queued", 6, column("type", id));
		// The service-state broadcast reaches the receiver, which starts the service; forwarding
		// it makes the service send the queued text again.
		context.sendBroadcast(new Intent("android.intent.action.SERVICE_STATE"));
		shadowOf(Looper.getMainLooper()).idle();
		forwardToService("android.intent.action.SERVICE_STATE");
		radioReports(text, Activity.RESULT_OK);
	}

	@Test
	public void bootRequeuesPendingRowsAndSendsThem() throws Exception {
		// A row left at type 4, as if a send had been cut off by a reboot.
		long id = message("13800000003", "left in the outbox", 4, 1);
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		context.sendBroadcast(boot);
		shadowOf(Looper.getMainLooper()).idle();
		forwardToService(Intent.ACTION_BOOT_COMPLETED);
		waitFor(() -> radio.getLastSentMultipartTextMessageParams() != null);
		assertEquals("13800000003", radio.getLastSentMultipartTextMessageParams().getDestinationAddress());
		// The requeued row is sent again and shows type 4 while the radio's answer is pending.
		waitFor(() -> column("type", id) == 4);
	}

	/** A compose screen on a buddy's chat account, with resending on and the chat not signed in. */
	private ComposeMessageActivity chatWithResend(String account, String phone) throws Exception {
		ContentValues buddy = new ContentValues();
		buddy.put("user_name", account);
		buddy.put("phone", phone);
		buddy.put("plus_type", 3);
		buddy.put("my_user_id", "0");
		// A buddy row linking the chat account to a phone number; with a null phone there is no
		// phone channel.
		context.getContentResolver().insert(PlusContract.CONTENT_URI, buddy);
		long thread = column("thread_id", message(account, "hi", 1, 1));
		Contact.get(account, true);
		ComposeMessageActivity activity = open(thread);
		// Set after the screen is open, before the text is sent.
		IChatManager.resendMessages = true;
		return activity;
	}

	@Test
	public void resendingWithNoPresenceYetSendsBySmsElseKeepsTheChatAddress() throws Exception {
		String text = send(chatWithResend("86.13800000004", "13800000004"), "by sms then");
		waitFor(() -> rowWithBody(text) > 0);
		// With a phone number and no presence yet, the row goes out as an SMS (plus_type 1).
		assertEquals(1, column("plus_type", rowWithBody(text)));
		// a buddy with no phone channel: the message stays addressed to its chat account
		String chat = send(chatWithResend("ann.chat", null), "by chat then");
		waitFor(() -> rowWithBody(chat) > 0);
		// The row stays a chat message (plus_type 3) and keeps the chat account as its address.
		assertEquals(3, column("plus_type", rowWithBody(chat)));
		Cursor c = context.getContentResolver().query(MessageContract.CONTENT_URI, new String[] { "address" },
				"_id=" + rowWithBody(chat), null, null);
		c.moveToFirst();
		assertEquals("ann.chat", c.getString(0));
		c.close();
	}
}
