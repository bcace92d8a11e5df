package cn.m15.isms.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import cn.m15.isms.R;
import cn.m15.isms.account.SessionManager;
import cn.m15.isms.activity.IChatConflictDialog;
import cn.m15.isms.util.ApiConfig;
import cn.m15.isms.xmpp.IChatManager;
import cn.m15.isms.xmpp.PingIQ;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A ping to the app is answered; signing in elsewhere with the same account opens the conflict dialog. */
@RunWith(RobolectricTestRunner.class)
public class ChatConflictTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		ChatSupport.start();
	}

	@AfterClass
	public static void stopServer() {
		ChatSupport.stop();
	}

	@Test
	public void pingIsAnsweredAndDuplicateLoginOpensConflictDialog() throws Exception {
		ApiConfig.init();
		ChatSupport.signIn(app, ChatSupport.APP, "secret1");
		IChatManager.running = false;
		IChatManager.init(app);
		final IChatManager chat = IChatManager.getInstance();
		assertTrue(ChatSupport.waitFor(40, chat::isOnline));

		XMPPConnection peer = ChatSupport.peer(ChatSupport.PEER, "secret2");
		PingIQ ping = new PingIQ();
		ping.setTo(ChatSupport.APP + "@im.chat.example/Smack");
		PacketCollector answers = peer.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
		peer.sendPacket(ping);
		IQ answer = (IQ) answers.nextResult(10000);
		assertEquals(IQ.Type.RESULT, answer.getType());
		peer.disconnect();

		XMPPConnection elsewhere = ChatSupport.peer(ChatSupport.APP, "secret1");
		assertTrue(ChatSupport.waitFor(10, () -> !chat.isOnline()));
		final Intent[] next = new Intent[1];
		ChatSupport.waitFor(10, () -> {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			return (next[0] = shadowOf(app).getNextStartedActivity()) != null;
		});
		Intent started = next[0];
		assertNotNull(started);
		assertEquals(IChatConflictDialog.class.getName(), started.getComponent().getClassName());
		elsewhere.disconnect();

		// confirming closes chat and logs out
		IChatConflictDialog dialog = Robolectric.buildActivity(IChatConflictDialog.class, started).setup().get();
		dialog.findViewById(R.id.ichat_conflict_confirm_button).performClick();
		assertFalse(SessionManager.getInstance().isLoggedIn());
		assertTrue(dialog.isFinishing());
		assertFalse(IChatManager.connected);
	}
}
