package cn.m15.isms.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.View;

import cn.m15.isms.R;
import cn.m15.isms.account.SessionManager;
import cn.m15.isms.util.ApiConfig;
import cn.m15.isms.xmpp.IChatManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The sync button against the chat server stand-in (prosody, stubs/xmpp/start.sh). */
@RunWith(RobolectricTestRunner.class)
public class SyncButtonTest {
	private long pid;

	@Before
	public void setUp() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File data = Files.createTempDirectory("isms-xmpp").toFile();
		Process p = new ProcessBuilder("stubs/xmpp/start.sh", data.getPath(), String.valueOf(port), "86.13800000009:pw")
				.redirectErrorStream(true).start();
		String out = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		assertEquals(0, p.waitFor());
		pid = Long.parseLong(out.trim());
		System.setProperty("isms.chat.host", "127.0.0.1");
		System.setProperty("isms.chat.port", String.valueOf(port));
		ApiConfig.init();
	}

	@After
	public void tearDown() {
		IChatManager.getInstance().disconnect();
		ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
	}

	@Test
	public void syncButtonShowsOfflineConnectsAndShowsOnline() {
		ListSupport.seedHost(false);
		ListSupport.context().getSharedPreferences("session", 0).edit().putBoolean("logged_in", true)
				.putString("uid", "1000").putString("phone", "86.13800000009").putString("password", "pw").commit();
		SessionManager.getInstance().resume(ListSupport.context());
		final ConversationActivity list = ListSupport.launchList(0);
		final View sync = list.findViewById(R.id.sync_button);
		assertEquals(R.drawable.sm_selector_offline, shadowOf(sync.getBackground()).getCreatedFromResId());

		ConnectivityManager cm = list.getSystemService(ConnectivityManager.class);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		sync.performClick();
		assertEquals(list.getString(R.string.no_network_msg), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(network);

		sync.performClick();
		assertEquals(list.getString(R.string.connect2server), ShadowToast.getTextOfLatestToast());
		ListSupport.waitFor(() -> IChatManager.getInstance().isOnline()
				&& shadowOf(sync.getBackground()).getCreatedFromResId() == R.drawable.balls);
	}
}
