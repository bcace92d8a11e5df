package cn.m15.isms.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import cn.m15.isms.TestSupport;
import cn.m15.isms.provider.PlusContract;
import cn.m15.isms.util.ApiConfig;
import cn.m15.isms.xmpp.IChatManager;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The roster becomes buddy rows matched to phone contacts; the buddy's presence is followed. */
@RunWith(RobolectricTestRunner.class)
public class ChatRosterTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private XMPPConnection peer;

	@BeforeClass
	public static void startServer() throws Exception {
		ChatSupport.start();
	}

	@AfterClass
	public static void stopServer() {
		ChatSupport.stop();
	}

	@After
	public void tearDown() {
		IChatManager.getInstance().disconnect();
		if (peer != null) {
			peer.disconnect();
		}
	}

	@Test
	public void rosterBecomesBuddiesAndPresenceIsFollowed() throws Exception {
		TestSupport.registerHostProviders();
		TestSupport.putContact(context, 7, "Peer Person", "13800000002");
		// the peer is on the app account's roster, both ways subscribed
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);
		peer = ChatSupport.peer(ChatSupport.PEER, "secret2");
		XMPPConnection other = ChatSupport.peer(ChatSupport.APP, "secret1");
		other.getRoster().createEntry(ChatSupport.PEER + "@im.chat.example", "Peer", null);
		peer.getRoster().createEntry(ChatSupport.APP + "@im.chat.example", "App", null);
		Thread.sleep(1000);
		other.disconnect();

		ApiConfig.init();
		ChatSupport.signIn(context, ChatSupport.APP, "secret1");
		IChatManager.running = false;
		IChatManager.init(context);
		final IChatManager chat = IChatManager.getInstance();
		assertTrue(ChatSupport.waitFor(40, chat::isOnline));

		assertTrue(ChatSupport.waitFor(10, () -> chat.getPresence(ChatSupport.PEER) == 1));
		Cursor c = context.getContentResolver().query(PlusContract.CONTENT_URI,
				new String[] { "person_id", "nick_name", "phone", "plus_type" }, "user_name=? AND my_user_id=?",
				new String[] { ChatSupport.PEER, ChatSupport.APP }, null);
		assertTrue(c.moveToFirst());
		assertEquals(7, c.getLong(0));
		assertEquals("Peer Person", c.getString(1));
		assertEquals("13800000002", c.getString(2));
		assertEquals(3, c.getInt(3));
		assertEquals(1, c.getCount());
		c.close();
		assertTrue(chat.hasBuddy("13800000002"));

		peer.disconnect();
		peer = null;
		assertTrue(ChatSupport.waitFor(10, () -> chat.getPresence(ChatSupport.PEER) == 0));
	}
}
