/*
 * Brings up a local XMPP server with two accounts and makes them buddies of each other. The app
 * signs in as the first account while the test keeps the second online as the peer. startServer
 * and stopServer bracket a whole test class, and online and offline bracket each test. openChat
 * relies on online having already seen the peer's presence. All state lives in static fields, so
 * only one chat session exists at a time.
 */
package cn.m15.isms.compose;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.m15.isms.TestSupport;
import cn.m15.isms.activity.ComposeMessageActivity;

import cn.m15.isms.account.SessionManager;
import cn.m15.isms.xmpp.IChatManager;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;

/** The chat server stand-in (stubs/xmpp/start.sh) with the app signed in and one buddy online. */
final class ComposeChatSupport {
	static final String APP = "86.13800000001";
	static final String PEER = "86.13800000002";
	/**
	 * Read from a system property after the server starts; every connect call uses it.
	 */
	private static int port;
	private static Runnable server;
	private static XMPPConnection peer;

	private ComposeChatSupport() {
	}

	static void startServer() throws Exception {
		server = TestSupport.startChatServer(APP + ":secret1", PEER + ":secret2");
		port = Integer.getInteger("isms.chat.port");
	}

	static void stopServer() {
		// The chat manager's flags are cleared before the server's stop action runs.
		IChatManager.running = false;
		IChatManager.connected = false;
		server.run();
	}

	private static XMPPConnection connect(String account, String password) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", port, "im.chat.example");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setReconnectionAllowed(false);
		// Registers PLAIN at the head of Smack's SASL mechanism list, so login tries it first.
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		connection.login(account, password);
		return connection;
	}

	/** The peer is the app's buddy and online; the app signs in (as LoginHandler saves it) and sees so. */
	static void online(Context context) throws Exception {
		// Subscription requests are accepted automatically, so the two roster entries below become
		// mutual without any reply step.
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);
		peer = connect(PEER, "secret2");
		XMPPConnection app = connect(APP, "secret1");
		app.getRoster().createEntry(PEER + "@im.chat.example", "Peer", null);
		peer.getRoster().createEntry(APP + "@im.chat.example", "App", null);
		// The one-second pause gives the server time to settle both subscriptions. The helper's
		// own app connection is then closed, and the app's chat manager signs in with the same
		// account.
		Thread.sleep(1000);
		app.disconnect();
		context.getSharedPreferences("session", 0).edit().putString("uid", "1000").putString("phone", APP)
				.putString("password", "secret1").putString("phone_number", "13800000001")
				.putBoolean("logged_in", true).commit();
		SessionManager.getInstance().resume(context);
		cn.m15.isms.util.ApiConfig.init();
		// running is cleared before init, as stopServer also does, so init starts from a stopped
		// manager.
		IChatManager.running = false;
		IChatManager.init(context);
		final IChatManager chat = IChatManager.getInstance();
		// Waits until the manager is online and reports presence 1 for the peer.
		await(() -> chat.isOnline() && chat.getPresence(PEER) == 1);
	}

	/** Opens the thread of a message from the buddy; the title's delayed refresh then picks the chat channel. */
	static ComposeMessageActivity openChat() {
		ComposeMessageActivity activity = ComposeSupport.open(ComposeSupport.chatThread(PEER));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return activity;
	}

	static void offline() {
		IChatManager.getInstance().disconnect();
		peer.disconnect();
	}

	private static void await(Callable<Boolean> check) throws Exception {
		// Polls up to 400 times at 100 ms, about 40 seconds, then checks once more before failing.
		for (int i = 0; i < 400 && !check.call(); i++) {
			Thread.sleep(100);
		}
		if (!check.call()) {
			throw new AssertionError("chat not online");
		}
	}
}
