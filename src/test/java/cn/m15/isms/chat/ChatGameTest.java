/*
 * Installs a package under the game's name, creates IsmsService, signs the app in, and has the
 * peer send a normal-type message carrying a GameExtension. The wait idles the main looper between
 * checks so tasks queued on it can run. The request screen is then built from the captured intent,
 * decline is clicked, and the reply is read from the peer's queue.
 */
package cn.m15.isms.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import cn.m15.isms.R;
import cn.m15.isms.activity.MoraGameRequestActivity;
import cn.m15.isms.service.IsmsService;
import cn.m15.isms.xmpp.GameExtension;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A game invitation from a buddy opens the request screen; declining answers the inviter. */
@RunWith(RobolectricTestRunner.class)
public class ChatGameTest extends ChatSupport {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void invitationOpensTheRequestAndDeclineAnswers() throws Exception {
		PackageInfo game = new PackageInfo();
		// A PackageInfo with only this package name registers it with the shadow package manager;
		// no other field is set.
		game.packageName = "cn.m15.moragame";
		shadowOf(app.getPackageManager()).installPackage(game);
		Robolectric.buildService(IsmsService.class).create();
		connectApp(app);
		peer = ChatSupport.peer(ChatSupport.PEER, "secret2");
		// A blocking queue, because the listener runs on Smack's thread while the test blocks in
		// poll with a timeout.
		LinkedBlockingQueue<Packet> inbox = new LinkedBlockingQueue<>();
		peer.addPacketListener(inbox::add, new PacketTypeFilter(Message.class));

		Message invite = new Message(ChatSupport.APP + "@im.chat.example", Message.Type.normal);
		GameExtension extension = new GameExtension();
		extension.setGame("fingerguessing");
		// The thread value is the peer account followed by the app account with no separator,
		// "86.1380000000286.13800000001".
		extension.setBody("<thread>" + ChatSupport.PEER + ChatSupport.APP + "</thread><round>1</round>");
		invite.addExtension(extension);
		peer.sendPacket(invite);
		Intent[] started = new Intent[1];
		ChatSupport.waitFor(10, () -> {
			shadowOf(Looper.getMainLooper()).idle();
			return (started[0] = shadowOf(app).getNextStartedActivity()) != null;
		});
		assertNotNull(started[0]);
		assertEquals(MoraGameRequestActivity.class.getName(), started[0].getComponent().getClassName());
		// The extra holds the full peer account, prefix included.
		assertEquals(ChatSupport.PEER, started[0].getStringExtra("nickNumber"));
		assertEquals("<thread>" + ChatSupport.PEER + ChatSupport.APP + "</thread><round>1</round>", started[0].getStringExtra("body"));

		MoraGameRequestActivity request = Robolectric.buildActivity(MoraGameRequestActivity.class, started[0]).setup().get();
		request.findViewById(R.id.decline_button).performClick();
		// Idles the looper so work posted by the click runs before the reply is awaited.
		shadowOf(Looper.getMainLooper()).idle();
		Message answer = (Message) inbox.poll(20, TimeUnit.SECONDS);
		// The extension is looked up by element "game" in namespace "m15:message:game".
		GameExtension declined = (GameExtension) answer.getExtension("game", "m15:message:game");
		assertEquals("fingerguessing", declined.getGame());
		// The body is passed as the failure message, so a failed check shows what was received.
		assertTrue(declined.getBody(), declined.getBody().contains("<decline>"));
		assertTrue(request.isFinishing());
	}
}
