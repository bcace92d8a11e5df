/*
 * Tests the conversation list's sync button and a row's presence icon against a local XMPP server
 * that a shell script starts for each test. setUp picks a free port, starts the server with two
 * accounts, keeps the process id the script prints, and points ApiConfig at the server. tearDown
 * disconnects the app's chat manager and ends that process. One test checks the offline
 * background, the no-network toast, and the switch to the online background after connecting. The
 * other puts two accounts on each other's roster with plain Smack clients and watches the row icon
 * follow the buddy online and then offline.
 */
package cn.m15.isms.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.View;

import cn.m15.isms.R;
import cn.m15.isms.TestSupport;
import cn.m15.isms.account.SessionManager;
import cn.m15.isms.util.ApiConfig;
import cn.m15.isms.xmpp.IChatManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The sync button and the rows' presence against the chat server stand-in (prosody, stubs/xmpp/start.sh). */
@RunWith(RobolectricTestRunner.class)
public class SyncButtonTest {
	private long pid;

	@Before
	public void setUp() throws Exception {
		int port;
		// Binding port 0 lets the OS pick a free port; the socket is closed at once and the port
		// number is passed to the server.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File data = Files.createTempDirectory("isms-xmpp").toFile();
		Process p = new ProcessBuilder("stubs/xmpp/start.sh", data.getPath(), String.valueOf(port), "86.13800000009:pw",
				"86.13800000008:pw2")
				.redirectErrorStream(true).start();
		// The script's first output line is read as the server's process id.
		String out = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		// Exit code 0 means the script returned after starting the server, which keeps running as
		// a separate process.
		assertEquals(0, p.waitFor());
		pid = Long.parseLong(out.trim());
		System.setProperty("isms.chat.host", "127.0.0.1");
		System.setProperty("isms.chat.port", String.valueOf(port));
		// Re-reads the chat host and port from the properties just set.
		ApiConfig.init();
	}

	@After
	public void tearDown() {
		IChatManager.getInstance().disconnect();
		// Ends the server started in setUp if that process still exists.
		ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
	}

	private static void signIn() {
		// Writes the session the app signs in with; resume reads it back.
		ListSupport.context().getSharedPreferences("session", 0).edit().putBoolean("logged_in", true)
				.putString("uid", "1000").putString("phone", "86.13800000009").putString("password", "pw").commit();
		SessionManager.getInstance().resume(ListSupport.context());
	}

	/** A plain Smack client signed in to the stand-in. */
	private XMPPConnection client(String account, String password) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", ApiConfig.chatPort, "im.chat.example");
		// Security is disabled and PLAIN SASL enabled, so the client logs in to the local server
		// without TLS.
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		connection.login(account, password);
		return connection;
	}

	private static int background(View view) {
		// Returns the resource id the background was created from, or 0 when there is none, so the
		// wait can poll before any background is set.
		return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void syncButtonShowsOfflineConnectsAndShowsOnline() {
		ListSupport.seedHost(false);
		signIn();
		final ConversationActivity list = ListSupport.launchList(0);
		final View sync = list.findViewById(R.id.sync_button);
		assertEquals(R.drawable.sm_selector_offline, shadowOf(sync.getBackground()).getCreatedFromResId());

		ConnectivityManager cm = list.getSystemService(ConnectivityManager.class);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the tap only shows the no-network toast; the saved network info
		// is restored afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		sync.performClick();
		assertEquals(list.getString(R.string.no_network_msg), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(network);

		sync.performClick();
		assertEquals(list.getString(R.string.connect2server), ShadowToast.getTextOfLatestToast());
		// Done once the chat manager reports online and the button background comes from the balls
		// drawable.
		ListSupport.waitFor(() -> IChatManager.getInstance().isOnline()
				&& shadowOf(sync.getBackground()).getCreatedFromResId() == R.drawable.balls);
	}

	@Test
	public void aRowShowsItsBuddysPresence() throws Exception {
		ListSupport.seedHost(false);
		TestSupport.putPhoneSms(ListSupport.context(), "13800000008", "hi", 1000, 1, 1);
		ListSupport.importPhoneSms();
		// the buddy and the app's account are on each other's roster; the buddy is online
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);
		XMPPConnection buddy = client("86.13800000008", "pw2");
		XMPPConnection app = client("86.13800000009", "pw");
		app.getRoster().createEntry("86.13800000008@im.chat.example", "Buddy", null);
		buddy.getRoster().createEntry("86.13800000009@im.chat.example", "App", null);
		// Gives the server time to settle the two roster entries before the app account's helper
		// connection closes.
		Thread.sleep(1000);
		// Closes the helper connection for the app's account before the app signs in with that
		// same account.
		app.disconnect();
		signIn();
		final ConversationActivity list = ListSupport.launchList(1);
		list.findViewById(R.id.sync_button).performClick();
		final View icon = ListSupport.row(list, 0).findViewById(R.id.channelIcon);
		// The row icon turns to balls once the buddy is seen online, and to sm_offline after the
		// buddy disconnects.
		ListSupport.waitFor(() -> background(icon) == R.drawable.balls);
		buddy.disconnect();
		ListSupport.waitFor(() -> background(icon) == R.drawable.sm_offline);
	}
}
