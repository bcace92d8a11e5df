package cn.m15.isms.chat;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.m15.isms.TestSupport;
import cn.m15.isms.util.ApiConfig;
import cn.m15.isms.xmpp.IChatManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * The chat tests' base: the chat server stand-in (prosody, stubs/xmpp/start.sh) runs on a free
 * loopback port for the test class; the app's chat and the plain Smack peer are closed after each test.
 */
abstract class ChatSupport {
	static final String APP = "86.13800000001";
	static final String PEER = "86.13800000002";
	static final String THIRD = "86.13800000003";
	static int port;
	private static Runnable server;
	XMPPConnection peer;

	@BeforeClass
	public static void startServer() throws Exception {
		start();
	}

	@AfterClass
	public static void stopServer() {
		stop();
	}

	@After
	public void closeChat() {
		if (IChatManager.getInstance() != null) {
			IChatManager.getInstance().disconnect();
		}
		if (peer != null) {
			peer.disconnect();
		}
	}

	/** Signs the app in (as LoginHandler leaves the session) and waits until its chat is online. */
	static IChatManager connectApp(Context context) throws Exception {
		ApiConfig.init();
		signIn(context, APP, "secret1");
		IChatManager.running = false;
		IChatManager.init(context);
		final IChatManager chat = IChatManager.getInstance();
		assertTrue("app online", waitFor(40, chat::isOnline));
		return chat;
	}

	/** Starts prosody with the app's, the peer's and a third account; the app is pointed at it. */
	static void start() throws Exception {
		server = TestSupport.startChatServer(APP + ":secret1", PEER + ":secret2", THIRD + ":secret3");
		port = Integer.getInteger("isms.chat.port");
	}

	/** Stops prosody, ends any login loop and points the app back at the default server. */
	static void stop() {
		IChatManager.running = false;
		IChatManager.connected = false;
		server.run();
		ApiConfig.init();
	}

	/** A plain Smack client signed in as the account. */
	static XMPPConnection peer(String account, String password) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", port, "im.chat.example");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setReconnectionAllowed(false);
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		connection.login(account, password);
		return connection;
	}

	/** Saves a signed-in session (as LoginHandler does) for the account. */
	static void signIn(Context context, String account, String password) {
		context.getSharedPreferences("session", 0).edit().putString("uid", "1000").putString("phone", account)
				.putString("password", password).putString("phone_number", "13800000001")
				.putBoolean("logged_in", true).commit();
		cn.m15.isms.account.SessionManager.getInstance().resume(context);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/** Waits up to the given seconds for the check to pass. */
	static boolean waitFor(int seconds, Check check) throws Exception {
		for (int i = 0; i < seconds * 10; i++) {
			if (check.ok()) {
				return true;
			}
			Thread.sleep(100);
		}
		return check.ok();
	}
}
