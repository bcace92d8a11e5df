package cn.m15.isms.compose;

import static cn.m15.isms.compose.ComposeSupport.column;
import static cn.m15.isms.compose.ComposeSupport.file;
import static cn.m15.isms.compose.ComposeSupport.part;
import static cn.m15.isms.compose.ComposeSupport.open;
import static cn.m15.isms.compose.ComposeSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import cn.m15.isms.R;
import cn.m15.isms.TestSupport;
import cn.m15.isms.activity.ComposeMessageActivity;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.PartUris;
import cn.m15.isms.util.ApiConfig;
import cn.m15.isms.attachment.MiscAttachment;
import cn.m15.isms.xmpp.AudioPlayer;
import cn.m15.isms.xmpp.FileUploader;
import cn.obvira.data.Contact;
import cn.obvira.data.WorkingMessage;

import example.server.ApiServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Chat attachments: uploaded to the file server and announced; received ones downloaded, opened, played. */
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

	/** A received chat message with an attachment stored on the server; returns the part id. */
	private long received(String mime, String name, String resourceId, String localPath) {
		ContentValues p = new ContentValues();
		p.put("mime_type", mime);
		p.put("filename", name);
		p.put("resource_id", resourceId);
		p.put("local_path", localPath);
		long partId = Long.parseLong(context.getContentResolver().insert(PartUris.CONTENT_URI, p).getLastPathSegment());
		ContentValues m = new ContentValues();
		m.put("address", "86.13800000001");
		m.put("body", "");
		m.put("date", System.currentTimeMillis());
		m.put("type", 1);
		m.put("read", 1);
		m.put("plus_type", 3);
		m.put("attachment_id", partId);
		long id = Long.parseLong(context.getContentResolver().insert(MessageContract.CONTENT_URI, m).getLastPathSegment());
		return partId + (column("thread_id", id) << 32);
	}

	private View openRow(long threadId) throws Exception {
		ComposeMessageActivity activity = open(threadId);
		ListView list = (ListView) activity.findViewById(R.id.conversation_message_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		return list.getAdapter().getView(0, null, list);
	}

	private Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Sends a file as the compose screen's working message does on the chat channel; returns the row id. */
	private long sendFile(ComposeMessageActivity activity, long thread, byte[] data) throws Exception {
		WorkingMessage message = (WorkingMessage) field(activity, "workingMessage");
		message.setComposeHandler((Handler) field(activity, "uiHandler"));
		message.setAttachment(4, Uri.fromFile(file("notes.bin", data)));
		message.sendPlusMessage("86.13800000001", "", 3, Contact.get("86.13800000001", false), thread);
		Cursor c = context.getContentResolver().query(MessageContract.CONTENT_URI, new String[] { "_id" },
				"attachment_id>0", null, "_id desc");
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	@Test
	public void sentFileIsUploadedThenAnnouncedOrFails() throws Exception {
		long thread = column("thread_id", ComposeSupport.message("86.13800000001", "hi", 1, 1));
		ComposeMessageActivity activity = open(thread);
		byte[] data = { 1, 2, 3, 4, 5 };
		long id = sendFile(activity, thread, data);
		assertEquals(4, column("type", id));
		assertArrayEquals(data, server.file(part(column("attachment_id", id), "resource_id")));
		Intent announce = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "cn.m15.isms.ICHAT_SEND".equals(i.getAction())).findFirst().get();
		assertEquals(id, announce.getLongExtra("messageId", 0));

		server.stop();
		long lost = sendFile(activity, thread, data);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("The attachment could not be uploaded", ShadowToast.getTextOfLatestToast());
		assertEquals(5, column("type", lost));
	}

	@Test
	public void receivedImageDownloadsThumbnailThenPicture() throws Exception {
		byte[] data = "picture bytes".getBytes("UTF-8");
		long ids = received("image/jpeg", "cat.jpg", null, null);
		long partId = ids & 0xffffffffL;
		assertTrue(FileUploader.uploadFile(new MiscAttachment(context, Uri.fromFile(file("cat.jpg", data))), partId));
		View row = openRow(ids >> 32);
		waitFor(() -> part(partId, "thumbnail") != null);
		assertArrayEquals(data, Files.readAllBytes(new File(part(partId, "thumbnail")).toPath()));

		row.findViewById(R.id.left_media_image_view).performClick();
		assertEquals("Added to the downloads", ShadowToast.getTextOfLatestToast());
		waitFor(() -> part(partId, "local_path") != null);
		String path = part(partId, "local_path");
		assertTrue(path.endsWith("/isms/image/cat.jpg"));
		assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));

		View again = openRow(ids >> 32);
		again.findViewById(R.id.left_media_image_view).performClick();
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(path)), view.getData());
	}

	@Test
	public void receivedVoicePlaysAndStops() throws Exception {
		File voice = file("hello.amr", new byte[] { 9, 9, 9 });
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		long ids = received("audio/amr", "hello.amr", "f9", voice.getPath());
		View row = openRow(ids >> 32);
		View play = row.findViewById(R.id.left_media_button);
		play.performClick();
		assertTrue(AudioPlayer.getInstance().playing);
		assertEquals(ids & 0xffffffffL, AudioPlayer.playingId);
		play.performClick();
		assertFalse(AudioPlayer.getInstance().playing);
	}
}
