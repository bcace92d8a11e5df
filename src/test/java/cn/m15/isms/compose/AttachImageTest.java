/*
 * Checks that a picture attached in a chat is copied under the memory card's isms/image folder,
 * given a thumbnail, and uploaded. The picture comes either from the menu key's grid through a
 * content picker or from the plus dialog's camera entry. Each test opens the chat and answers the
 * started activity with a result. uploaded() then looks up the part the API server received and
 * decodes both stored files to check their widths. The expected widths are consistent with a
 * longer side capped at 1024 for the copy and at 120 for the thumbnail: 1600×1200 gives 1024 and
 * 120, 300×200 gives 300 and 120, and a portrait 600×800 gives 600 and 90.
 */
package cn.m15.isms.compose;

import static cn.m15.isms.compose.ComposeSupport.file;
import static cn.m15.isms.compose.ComposeSupport.part;
import static cn.m15.isms.compose.ComposeSupport.uploadedPart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Window;
import android.widget.GridView;

import cn.m15.isms.R;
import cn.m15.isms.TestSupport;
import cn.m15.isms.activity.ComposeMessageActivity;
import cn.m15.isms.provider.ScrapSpaceContract;

import example.server.ApiServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Pictures from the gallery (menu key grid) and the camera (plus dialog): stored with copies, uploaded. */
@RunWith(RobolectricTestRunner.class)
public class AttachImageTest {
	/**
	 * Created once for the class and set as the external storage directory before each test.
	 */
	private static Path card;
	private ApiServer server;

	@BeforeClass
	public static void startChat() throws Exception {
		card = Files.createTempDirectory("sdcard");
		ComposeChatSupport.startServer();
	}

	@AfterClass
	public static void stopChat() {
		ComposeChatSupport.stopServer();
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.registerHostProviders();
		// one memory card for the whole run, as a phone has (the app keeps paths in static fields)
		ShadowEnvironment.setExternalStorageDirectory(card);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = ApiServer.start().publish();
		ComposeChatSupport.online(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.awaitBackgroundWork();
		ComposeChatSupport.offline();
		server.stop();
	}

	/**
	 * Builds a solid red bitmap of the given size and compresses it at quality 90, so each test
	 * gets a real encoded image whose decoded width is known.
	 */
	private static byte[] picture(Bitmap.CompressFormat format, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, 90, out);
		return out.toByteArray();
	}

	/** The picture's uploaded row: a thumbnail and a copy of the widths given; returns the copy's path. */
	private String uploaded(int thumbWidth, int copyWidth) throws Exception {
		long partId = uploadedPart(server);
		// local_path is the stored copy, and the thumbnail column holds a separate file path. Both
		// files are decoded only to read their widths.
		String local = part(partId, "local_path");
		assertEquals(copyWidth, BitmapFactory.decodeFile(local).getWidth());
		assertEquals(thumbWidth, BitmapFactory.decodeFile(part(partId, "thumbnail")).getWidth());
		return local;
	}

	/** The menu key's grid, its picture item: the request that asks for a picture. */
	private static IntentForResult pickPictureFromTheGrid(ComposeMessageActivity activity) {
		// Opening the options panel shows the app's grid in a popup window, which is where the
		// grid view is fetched from.
		activity.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
		GridView grid = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Position 1 of the grid is the picture item; the clicked view is built from the adapter
		// for that position.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		return pick;
	}

	@Test
	public void galleryPictureFromTheMenuGrid() throws Exception {
		ComposeMessageActivity activity = ComposeChatSupport.openChat();
		IntentForResult pick = pickPictureFromTheGrid(activity);
		// The started intent is a wrapper, and the GET_CONTENT request for images sits in its
		// EXTRA_INTENT.
		Intent inner = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
		assertEquals("image/*", inner.getType());

		Uri photo = ComposeSupport.Media.put("images", file("holiday photo.png", picture(Bitmap.CompressFormat.PNG, 1600, 1200)),
				"image/png");
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
		String local = uploaded(120, 1024);
		// The space in the source name becomes an underscore in the stored copy's name.
		assertEquals(Environment.getExternalStorageDirectory() + "/isms/image/holiday_photo.png", local);
	}

	@Test
	public void galleryPictureWithNoFilePath() throws Exception {
		ComposeMessageActivity activity = ComposeChatSupport.openChat();
		IntentForResult pick = pickPictureFromTheGrid(activity);
		Uri photo = ComposeSupport.Media.put("images", file("shared.png", picture(Bitmap.CompressFormat.PNG, 300, 200)),
				"image/png");
		// Clearing the last media row's first column leaves the picked item without a file path.
		// The stored copy is then named after the URI's last segment, as asserted below.
		ComposeSupport.Media.items.get(ComposeSupport.Media.items.size() - 1)[0] = null; // its _data column is empty
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
		assertEquals(Environment.getExternalStorageDirectory() + "/isms/image/" + photo.getLastPathSegment(),
				uploaded(120, 300));
	}

	@Test
	public void cameraPhotoFromThePlusDialog() throws Exception {
		ComposeMessageActivity activity = ComposeChatSupport.openChat();
		activity.findViewById(R.id.conversation_insert_button).performClick();
		AlertDialog plus = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 of the plus dialog is the camera entry.
		shadowOf(plus).clickOnItem(2);
		IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());

		// the camera writes its picture where it was told to, the app's scrap space
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// (its descriptor is left open: closing one needs java.io opened to Robolectric under Java 17)
		OutputStream out = new FileOutputStream(activity.getContentResolver().openFileDescriptor(output, "w").getFileDescriptor());
		out.write(picture(Bitmap.CompressFormat.JPEG, 600, 800));
		out.close();
		// The result carries no intent because the picture is already at the output URI.
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
		// Once the result is handled, the scrap file at TEMP_IMAGE_PATH is gone, so the picture
		// now lives only in the stored copy.
		assertFalse(new File(ScrapSpaceContract.TEMP_IMAGE_PATH).exists());
		String local = uploaded(90, 600);
		// A camera picture has no source name, so its copy is named with digits only and a .jpg
		// suffix.
		assertTrue(local.matches(".*/isms/image/\\d+\\.jpg"));
	}
}
