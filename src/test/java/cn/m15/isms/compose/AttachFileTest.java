/*
 * Drives the compose screen's plus dialog against a local API server and a signed-in chat session.
 * A picture whose size trips the limit is refused with a toast and no attachment row. A recorded
 * voice clip is uploaded with type audio/amr. A second clip sent after the file server stops
 * leaves a row of type 5 and a failure toast. The Games entry starts the store list until a game
 * package is installed, and then turns into an invitation carrying both chat accounts. The chat
 * server is shared by the whole class; the API server and the sign-in are renewed for each test.
 */
package cn.m15.isms.compose;

import static cn.m15.isms.compose.ComposeSupport.column;
import static cn.m15.isms.compose.ComposeSupport.file;
import static cn.m15.isms.compose.ComposeSupport.lastAttachmentMessage;
import static cn.m15.isms.compose.ComposeSupport.part;
import static cn.m15.isms.compose.ComposeSupport.uploadedPart;
import static cn.m15.isms.compose.ComposeSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m15.isms.R;
import cn.m15.isms.TestSupport;
import cn.m15.isms.activity.ComposeMessageActivity;
import cn.m15.isms.activity.PlusStoreListActivity;

import com.uraroji.garage.android.lame.s;

import example.server.ApiServer;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A voice recording sent on the chat channel (or failing), a picture over the limit refused; games. */
@RunWith(RobolectricTestRunner.class)
public class AttachFileTest {
	private ApiServer server;

	@BeforeClass
	public static void startChat() throws Exception {
		// One chat server serves every test in this class, and starting it also records the port
		// that every later chat connection uses.
		ComposeChatSupport.startServer();
	}

	@AfterClass
	public static void stopChat() {
		ComposeChatSupport.stopServer();
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.registerHostProviders();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = ApiServer.start().publish();
		ComposeChatSupport.online(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() throws Exception {
		// Background work is awaited first, then the chat session is closed, then the API server
		// is stopped, so uploads still running after a test end while both servers are up.
		TestSupport.awaitBackgroundWork();
		ComposeChatSupport.offline();
		server.stop();
	}

	/** A fifth of a second of silence in AMR: the header and ten 12.2 kbit/s frames. */
	private static byte[] amr() {
		// The buffer is sized as the 6-byte magic line plus ten frames of 32 bytes each: 6 + 10 ×
		// 32 = 326 bytes.
		ByteBuffer amr = ByteBuffer.allocate(6 + 320).put("#!AMR\n".getBytes());
		for (int i = 0; i < 10; i++) {
			// Each frame is its header byte followed by 31 bytes left at zero. Moving the position
			// skips those bytes, and they stay zero because a freshly allocated ByteBuffer is
			// zero-filled.
			amr.put((byte) 0x3c).position(amr.position() + 31);
		}
		// array() returns the whole backing array, which the loop has filled exactly to its
		// 326-byte capacity.
		return amr.array();
	}

	/** Taps the plus dialog's entry at position; returns its label. */
	private static String tapPlus(ComposeMessageActivity activity, int position) {
		activity.findViewById(R.id.conversation_insert_button).performClick();
		AlertDialog plus = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = plus.getListView();
		// The label is read from a view the adapter builds for that position, not from a row on
		// screen, so it does not depend on the list having been laid out.
		View entry = list.getAdapter().getView(position, null, list);
		shadowOf(plus).clickOnItem(position);
		return ((TextView) entry.findViewById(R.id.compose_spinnertext)).getText().toString();
	}

	/** Records a voice message in the plus dialog's recorder and sends it. */
	private static void sendVoice(ComposeMessageActivity activity) throws Exception {
		// Position 3 must be the Voice entry; the assertion stops the test if the dialog's order
		// changes.
		assertEquals("Voice", tapPlus(activity, 3));
		Dialog recorder = ShadowDialog.getLatestDialog();
		recorder.findViewById(R.id.recorder_button).performClick();
		// The first tap starts recording. Idling the main looper for two seconds lets the
		// recorder's timed work run before the second tap stops it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		recorder.findViewById(R.id.recorder_button).performClick();
		// the microphone's sound as the recorder leaves it (Robolectric's MediaRecorder writes none)
		java.lang.reflect.Field field = ComposeMessageActivity.class.getDeclaredField("voiceRecorder");
		field.setAccessible(true);
		// The path is taken from the activity's private voiceRecorder field by reflection, so it
		// must already be set when recording stops; the AMR bytes are written there before Send is
		// tapped.
		Files.write(Paths.get(((s) field.get(activity)).filePath), amr());
		recorder.findViewById(R.id.recorder_send_att).performClick();
		// Send must close the recorder dialog.
		assertFalse(recorder.isShowing());
	}

	@Test
	public void plusDialogSendsAVoiceRecordingAndOffersGames() throws Exception {
		ComposeMessageActivity activity = ComposeChatSupport.openChat();
		// a picture over the 5 MB limit is refused
		assertEquals("Photo", tapPlus(activity, 1));
		// A file of 5242681 bytes is put in the media table, and its URI is handed back as the
		// picker's result.
		Uri big = ComposeSupport.Media.put("images", file("big.jpg", new byte[5242681]), "image/jpeg");
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(big));
		assertEquals("the file is too large", ShadowToast.getTextOfLatestToast());
		// A value of -1 means no attachment message was created for the refused picture.
		assertEquals(-1, lastAttachmentMessage());

		sendVoice(activity);
		// uploadedPart finds the part the API server received; its mime_type column must record
		// the AMR type.
		assertEquals("audio/amr", part(uploadedPart(server), "mime_type"));

		// with the file server down the row is marked failed and a toast says so
		final long sent = lastAttachmentMessage();
		server.stop();
		sendVoice(activity);
		// Type 5 is the value ComposeScreenTest shows as Failed. The wait needs both a new id and
		// that type because the upload fails in the background.
		waitFor(() -> lastAttachmentMessage() != sent && column("type", lastAttachmentMessage()) == 5);
		assertEquals("The attachment could not be uploaded", ShadowToast.getTextOfLatestToast());

		// Without the game installed, the Games entry opens the store list.
		assertEquals("Games", tapPlus(activity, 4));
		assertEquals(PlusStoreListActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		PackageInfo game = new PackageInfo();
		game.packageName = "cn.m15.moragame";
		// Installing the package changes the label at the same position to More fun. Tapping it
		// then starts the game's action, with the app's account as inviter and the buddy as
		// receiver.
		shadowOf(activity.getPackageManager()).installPackage(game);
		assertEquals("More fun", tapPlus(activity, 4));
		Intent invite = shadowOf(activity).getNextStartedActivity();
		assertEquals("cn.m15.moragame.myActivity", invite.getAction());
		assertEquals(ComposeChatSupport.APP, invite.getStringExtra("jid_Inviteid"));
		assertEquals(ComposeChatSupport.PEER, invite.getStringExtra("jid_Receiveid"));
	}
}
