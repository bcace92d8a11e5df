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
import cn.m15.isms.xmpp.IChatManager;
import cn.m15.isms.xmpp.PingIQ;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * A ping to the app is answered; signing in elsewhere with the same account opens the conflict
 * dialog, whose cancel signs in again and whose confirm logs out; a broken link and (by the heartbeat)
 * a link silent for ten minutes are signed in again.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatConflictTest extends ChatSupport {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Signs in elsewhere with the app's account: the app goes offline and the conflict dialog opens. */
	private IChatConflictDialog conflictDialog(final IChatManager chat) throws Exception {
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
		return Robolectric.buildActivity(IChatConflictDialog.class, started).setup().get();
	}

	@Test
	public void pingIsAnsweredAndDuplicateLoginOpensConflictDialog() throws Exception {
		final IChatManager chat = connectApp(app);

		XMPPConnection peer = ChatSupport.peer(ChatSupport.PEER, "secret2");
		PingIQ ping = new PingIQ();
		ping.setTo(ChatSupport.APP + "@im.chat.example/Smack");
		PacketCollector answers = peer.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
		peer.sendPacket(ping);
		IQ answer = (IQ) answers.nextResult(10000);
		assertEquals(IQ.Type.RESULT, answer.getType());
		peer.disconnect();

		// cancelling signs in again
		IChatConflictDialog dialog = conflictDialog(chat);
		dialog.findViewById(R.id.ichat_conflict_cancel_button).performClick();
		assertTrue(dialog.isFinishing());
		assertTrue(ChatSupport.waitFor(40, chat::isOnline));

		// confirming closes chat and logs out
		dialog = conflictDialog(chat);
		dialog.findViewById(R.id.ichat_conflict_confirm_button).performClick();
		assertFalse(SessionManager.getInstance().isLoggedIn());
		assertTrue(dialog.isFinishing());
		assertFalse(IChatManager.connected);
	}

	@Test
	public void signsInAgainWhenTheLinkDies() throws Exception {
		final IChatManager chat = connectApp(app);
		final XMPPConnection link = ReflectionHelpers.getField(chat, "connection");
		// the socket breaks: the connection listener signs in again after the loop's ten seconds
		final String first = link.getConnectionID();
		((java.net.Socket) ReflectionHelpers.getField(link, "socket")).close();
		assertTrue(ChatSupport.waitFor(5, () -> !chat.isOnline()));
		assertTrue(ChatSupport.waitFor(40, () -> chat.isOnline() && !first.equals(link.getConnectionID())));

		// nothing arrived for eleven minutes: the heartbeat counts the link dead and signs in again
		final String second = link.getConnectionID();
		ReflectionHelpers.setField(chat, "lastPresenceTime", System.currentTimeMillis() - 660000);
		// the next minute's beat, the login loop's ten seconds, then a new session
		assertTrue(ChatSupport.waitFor(100, () -> chat.isOnline() && !second.equals(link.getConnectionID())));
	}

	@Test
	public void theChatSwitchDisconnectsAndConnectsAtOnce() throws Exception {
		final IChatManager chat = connectApp(app);
		cn.m15.isms.preference.IchatPreference screen = Robolectric
				.buildActivity(cn.m15.isms.preference.IchatPreference.class).setup().get();
		tapSwitch(screen);
		assertFalse(IChatManager.sendIchat);
		assertTrue(ChatSupport.waitFor(10, () -> !chat.isOnline()));
		tapSwitch(screen);
		assertTrue(ChatSupport.waitFor(40, chat::isOnline));
	}

	/** Taps the send_ichat row, as the user does. */
	private static void tapSwitch(android.preference.PreferenceActivity screen) {
		android.widget.ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == screen.findPreference("send_ichat"))
				screen.getListView().performItemClick(null, i, i);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
