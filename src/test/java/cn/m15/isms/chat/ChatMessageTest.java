/*
 * Every test goes through ChatSupport: connectApp signs in and waits until the app is online, and
 * peer opens a second plain client whose Message packets land in a blocking queue. The first test
 * runs one ordered round trip: an inbound message yields a receipt and a stored row,
 * acknowledgeRead yields a read receipt, a stored row goes out and reaches type 7, and a receipt
 * sent back moves it to type 2. The second test removes the active network before init so the
 * login loop cannot sign in. typeOf reads a row's type back for the waits.
 */
package cn.m15.isms.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;

import cn.m15.isms.R;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.util.ApiConfig;
import cn.m15.isms.xmpp.IChatManager;
import cn.m15.isms.xmpp.StatusExtension;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * iChat over the prosody stand-in: the app signs in, receives and sends chat messages with receipts;
 * with no network the login loop gives up after eight tries with the "auto login failed" notice.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageTest extends ChatSupport {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Uses a bound argument for the id and expects the row to exist.
	 */
	private int typeOf(long id) {
		Cursor c = context.getContentResolver().query(MessageContract.CONTENT_URI, new String[] { "type" },
				"_id=?", new String[] { String.valueOf(id) }, null);
		c.moveToFirst();
		int type = c.getInt(0);
		c.close();
		return type;
	}

	@Test
	public void receiveAndSendWithReceipts() throws Exception {
		IChatManager chat = connectApp(context);
		final LinkedBlockingQueue<Packet> inbox = new LinkedBlockingQueue<>();
		peer = ChatSupport.peer(ChatSupport.PEER, "secret2");
		// Receipts and chat messages are both Message packets, so they arrive in this one queue in
		// order. The first poll therefore gets the receipt for the peer's message.
		peer.addPacketListener(inbox::add, new PacketTypeFilter(Message.class));

		// the peer writes: the message is stored as an unread chat row and a "received" receipt goes back
		Message hello = new Message(ChatSupport.APP + "@im.chat.example", Message.Type.chat);
		// A fixed packet id, so the receipts and the stored ext_info can be matched against it.
		hello.setPacketID("p-17");
		hello.setBody("hello from the peer");
		peer.sendPacket(hello);
		Packet receipt = inbox.poll(20, TimeUnit.SECONDS);
		// The receipt's extension is element "status" in namespace "m15:message:status".
		StatusExtension status = (StatusExtension) receipt.getExtension("status", "m15:message:status");
		assertTrue(status.isReceived());
		assertEquals("p-17", status.getMessageId());
		Cursor c = context.getContentResolver().query(MessageContract.CONTENT_URI,
				new String[] { "address", "type", "plus_type", "read", "ext_info", "_id" }, "body=?",
				new String[] { "hello from the peer" }, null);
		assertTrue(c.moveToFirst());
		assertEquals(ChatSupport.PEER, c.getString(0));
		assertEquals(1, c.getInt(1));
		assertEquals(3, c.getInt(2));
		// A read value of 0 is the unread state the row must start in.
		assertEquals(0, c.getInt(3));
		// ext_info keeps the sender's packet id; the read receipt below names that same id.
		assertEquals("p-17", c.getString(4));
		long incoming = c.getLong(5);
		c.close();
		// once read (ICHAT_READ), a "read" receipt names the peer's id
		chat.acknowledgeRead(incoming);
		StatusExtension read = (StatusExtension) inbox.poll(20, TimeUnit.SECONDS).getExtension("status", "m15:message:status");
		assertTrue(read.isRead());
		assertEquals("p-17", read.getMessageId());

		// the app sends a stored message: it goes out with its row id, is marked sent (7), then reported (2)
		ContentValues v = new ContentValues();
		v.put("address", ChatSupport.PEER);
		v.put("body", "hi back");
		v.put("type", 4);
		v.put("plus_type", 3);
		v.put("date", System.currentTimeMillis());
		final long id = Long.parseLong(context.getContentResolver().insert(MessageContract.CONTENT_URI, v).getLastPathSegment());
		chat.sendStoredMessage(id);
		Message got = (Message) inbox.poll(20, TimeUnit.SECONDS);
		assertEquals("hi back", got.getBody());
		// The packet id is the row id in decimal; row 12, for example, goes out as "12", so the
		// peer's receipt can name the row directly.
		assertEquals(String.valueOf(id), got.getPacketID());
		// The type change is awaited rather than read at once because it lands after the packet is
		// sent.
		assertTrue(ChatSupport.waitFor(10, () -> typeOf(id) == 7));
		// The acknowledgement carries only the status extension and no body.
		Message ack = new Message(ChatSupport.APP + "@im.chat.example", Message.Type.chat);
		StatusExtension received = new StatusExtension();
		received.markReceived();
		received.setMessageId(got.getPacketID());
		ack.addExtension(received);
		peer.sendPacket(ack);
		assertTrue(ChatSupport.waitFor(10, () -> typeOf(id) == 2));
	}

	@Test
	public void withoutNetworkTheLoginLoopEndsWithTheFailedNotice() throws Exception {
		// setActiveNetworkInfo(null) leaves the device with no active network.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ApiConfig.init();
		signIn(context, APP, "secret1");
		// Cleared before init, as connectApp does.
		IChatManager.running = false;
		IChatManager.init(context);
		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// eight tries ten seconds apart, each finding no network
		assertTrue(ChatSupport.waitFor(100, () -> shadowOf(nm).getNotification(R.string.ichat_notification_ongoing_started) != null));
		Notification notice = shadowOf(nm).getNotification(R.string.ichat_notification_ongoing_started);
		assertEquals(context.getString(R.string.ichat_auto_login_failed), notice.tickerText.toString());
		assertFalse(IChatManager.running);
		assertFalse(IChatManager.getInstance().isOnline());
	}
}
