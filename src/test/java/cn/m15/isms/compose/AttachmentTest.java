/*
 * Exercises chat rows for received attachments, using rows made by ComposeSupport.received and a
 * local API server. An image row first fetches its thumbnail; a tap downloads the full picture to
 * isms/image, and a later tap on a fresh row opens it. A voice row toggles the shared AudioPlayer.
 * A plain file row shows a dialog with name, size and path, whose Share button starts a send
 * chooser. received returns two ids packed in one long: the row id in the high 32 bits and the
 * part id in the low 32 bits.
 */
package cn.m15.isms.compose;

import static cn.m15.isms.compose.ComposeSupport.file;
import static cn.m15.isms.compose.ComposeSupport.part;
import static cn.m15.isms.compose.ComposeSupport.openRow;
import static cn.m15.isms.compose.ComposeSupport.received;
import static cn.m15.isms.compose.ComposeSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.m15.isms.R;
import cn.m15.isms.TestSupport;
import cn.m15.isms.util.ApiConfig;
import cn.m15.isms.attachment.MiscAttachment;
import cn.m15.isms.xmpp.AudioPlayer;
import cn.m15.isms.xmpp.FileUploader;

import example.server.ApiServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Received chat attachments: downloaded, opened, played; a file's info with Share. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ApiServer server;

	@Before
	public void setUp() throws Exception {
		TestSupport.registerHostProviders();
		server = ApiServer.start().publish();
		ApiConfig.init();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void receivedImageDownloadsThumbnailThenPicture() throws Exception {
		byte[] data = "picture bytes".getBytes("UTF-8");
		long ids = received("image/jpeg", "cat.jpg", null, null);
		// Masking keeps the low 32 bits. For ids = (5L << 32) | 9, the part id is 9 and ids >> 32
		// gives row 5.
		long partId = ids & 0xffffffffL;
		// Uploading the file under this part id puts its bytes on the API server, where both the
		// thumbnail and the picture downloads read them. The test stops here if the upload reports
		// failure.
		assertTrue(FileUploader.uploadFile(new MiscAttachment(context, Uri.fromFile(file("cat.jpg", data))), partId));
		View row = openRow(ids >> 32);
		waitFor(() -> part(partId, "thumbnail") != null);
		// The thumbnail file holds the uploaded bytes unchanged.
		assertArrayEquals(data, Files.readAllBytes(new File(part(partId, "thumbnail")).toPath()));

		row.findViewById(R.id.left_media_image_view).performClick();
		// The tap only queues the download: the toast appears at once, and local_path is filled in
		// later.
		assertEquals("Added to the downloads", ShadowToast.getTextOfLatestToast());
		waitFor(() -> part(partId, "local_path") != null);
		String path = part(partId, "local_path");
		assertTrue(path.endsWith("/isms/image/cat.jpg"));
		assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));

		// A new row view is built so it reflects the downloaded state. Tapping it now starts a
		// VIEW intent on the stored file instead of downloading again.
		View again = openRow(ids >> 32);
		again.findViewById(R.id.left_media_image_view).performClick();
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(path)), view.getData());
	}

	@Test
	public void receivedVoicePlaysAndStops() throws Exception {
		File voice = file("hello.amr", new byte[] { 9, 9, 9 });
		// Robolectric's MediaPlayer needs media info registered for a data source before it can
		// prepare it; here that is a 3000 ms clip with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		long ids = received("audio/amr", "hello.amr", "f9", voice.getPath());
		View row = openRow(ids >> 32);
		View play = row.findViewById(R.id.left_media_button);
		play.performClick();
		// The first tap starts playback and records the part id as AudioPlayer.playingId; the
		// second tap on the same button stops it.
		assertTrue(AudioPlayer.getInstance().playing);
		assertEquals(ids & 0xffffffffL, AudioPlayer.playingId);
		play.performClick();
		assertFalse(AudioPlayer.getInstance().playing);
	}

	@Test
	public void receivedFileShowsItsInfoAndShares() throws Exception {
		File doc = file("report.pdf", "%PDF-1.4 tiny".getBytes("UTF-8"));
		View row = openRow(received("misc", "report.pdf", "f7", doc.getPath()) >> 32);
		row.findViewById(R.id.left_media_image_view).performClick();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Name: report.pdf", ((TextView) info.findViewById(R.id.file_name)).getText().toString());
		// "%PDF-1.4 tiny" is 13 ASCII characters, so the file is 13 bytes.
		assertEquals("Size: 13 bytes", ((TextView) info.findViewById(R.id.file_size)).getText().toString());
		assertEquals("Path: " + doc.getPath(), ((TextView) info.findViewById(R.id.file_path)).getText().toString());

		info.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Idling the main looper runs the work posted by the Share button before the started
		// activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The started activity is a chooser, and the share intent sits in its EXTRA_INTENT with
		// type application/pdf.
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
				.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("application/pdf", share.getType());
		assertEquals(Uri.fromFile(doc), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertFalse(info.isShowing());
	}
}
