/*
 * The first test registers host providers and one phone contact, then uses a second client signed
 * in as the app's account to add mutual roster entries before the app connects. It checks the
 * buddy row in PlusContract, presence 1 while the peer is online, and presence 0 after it leaves.
 * The second test leaves a pending request for the third account, listens on the app's own
 * connection for outgoing probes, and has the third send subscribed.
 */
package cn.m15.isms.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import cn.m15.isms.TestSupport;
import cn.m15.isms.provider.PlusContract;
import cn.m15.isms.xmpp.IChatManager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The roster becomes buddy rows matched to phone contacts; the buddy's presence is followed; an
 * approved subscription is answered with a presence probe.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRosterTest extends ChatSupport {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void rosterBecomesBuddiesAndPresenceIsFollowed() throws Exception {
		TestSupport.registerHostProviders();
		// Contact 7 holds "13800000002" and the peer account is "86.13800000002", so the expected
		// buddy row carries person_id 7 once the prefix is set aside.
		TestSupport.putContact(context, 7, "Peer Person", "13800000002");
		// the peer is on the app account's roster, both ways subscribed
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);
		peer = ChatSupport.peer(ChatSupport.PEER, "secret2");
		XMPPConnection other = ChatSupport.peer(ChatSupport.APP, "secret1");
		other.getRoster().createEntry(ChatSupport.PEER + "@im.chat.example", "Peer", null);
		peer.getRoster().createEntry(ChatSupport.APP + "@im.chat.example", "App", null);
		// A fixed pause, so the roster changes reach the server before that account goes offline.
		Thread.sleep(1000);
		other.disconnect();

		final IChatManager chat = connectApp(context);

		// Presence 1 also shows that the roster has been processed before the row is queried.
		assertTrue(ChatSupport.waitFor(10, () -> chat.getPresence(ChatSupport.PEER) == 1));
		Cursor c = context.getContentResolver().query(PlusContract.CONTENT_URI,
				new String[] { "person_id", "nick_name", "phone", "plus_type" }, "user_name=? AND my_user_id=?",
				new String[] { ChatSupport.PEER, ChatSupport.APP }, null);
		assertTrue(c.moveToFirst());
		assertEquals(7, c.getLong(0));
		assertEquals("Peer Person", c.getString(1));
		assertEquals("13800000002", c.getString(2));
		assertEquals(3, c.getInt(3));
		// Exactly one row, even though the entry exists in both directions.
		assertEquals(1, c.getCount());
		c.close();
		assertTrue(chat.hasBuddy("13800000002"));

		peer.disconnect();
		// Nulled so the base class's cleanup does not disconnect it a second time.
		peer = null;
		assertTrue(ChatSupport.waitFor(10, () -> chat.getPresence(ChatSupport.PEER) == 0));
	}

	@Test
	public void subscriptionApprovalIsAnsweredWithAProbe() throws Exception {
		// the app's account asked for the third's presence while the app was away
		XMPPConnection other = ChatSupport.peer(ChatSupport.APP, "secret1");
		other.getRoster().createEntry(ChatSupport.THIRD + "@im.chat.example", "Third", null);
		Thread.sleep(1000);
		other.disconnect();
		IChatManager chat = connectApp(context);
		LinkedBlockingQueue<Packet> probes = new LinkedBlockingQueue<>();
		XMPPConnection link = ReflectionHelpers.getField(chat, "connection");
		// Only packets the app itself sends are seen, filtered by their serialized XML containing
		// type="probe".
		link.addPacketSendingListener(probes::add, p -> p.toXML().contains("type=\"probe\""));

		// the third approves now: the app probes the third's presence
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
		peer = ChatSupport.peer(ChatSupport.THIRD, "secret3");
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);
		Presence approved = new Presence(Presence.Type.subscribed);
		approved.setTo(ChatSupport.APP + "@im.chat.example");
		peer.sendPacket(approved);
		Packet probe = probes.poll(20, TimeUnit.SECONDS);
		assertNotNull(probe);
		// The probe goes to the third's bare address.
		assertEquals(ChatSupport.THIRD + "@im.chat.example", probe.getTo());
	}
}
