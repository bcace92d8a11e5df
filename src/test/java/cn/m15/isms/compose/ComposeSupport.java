package cn.m15.isms.compose;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;

import android.view.View;
import android.widget.ListView;

import cn.m15.isms.R;
import cn.m15.isms.activity.ComposeMessageActivity;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.PartUris;

import java.io.File;
import java.io.FileOutputStream;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/** Shared steps of the compose tests: store rows, open the screen, wait for background work. */
final class ComposeSupport {
	private ComposeSupport() {
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Writes a message row (the provider files it in its address's thread); returns its id. */
	static long message(String address, String body, int type, int read) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("date", System.currentTimeMillis());
		v.put("type", type);
		v.put("read", read);
		v.put("plus_type", 1);
		return Long.parseLong(context().getContentResolver().insert(MessageContract.CONTENT_URI, v).getLastPathSegment());
	}

	/** A column of message id as a long, -1 when the row is gone. */
	static long column(String column, long id) {
		Cursor c = context().getContentResolver().query(MessageContract.CONTENT_URI, new String[] { column },
				"_id=" + id, null, null);
		long value = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		return value;
	}

	/** Runs the main looper until check holds (background work posts back to it). */
	static void waitFor(Callable<Boolean> check) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (check.call()) {
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * A phone with an SMS service (its subscription 1): SmsManager can split texts; what it sends
	 * is recorded by Robolectric's SmsManager shadow.
	 */
	static void installRadio() {
		final Binder binder = new Binder();
		ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class[] { ISms.class },
				(proxy, method, args) -> method.getName().equals("asBinder") ? binder
						: method.getReturnType() == int.class ? Integer.valueOf(1)
						: method.getReturnType() == boolean.class ? Boolean.FALSE : null);
		binder.attachInterface(sms, ISms.class.getName());
		ShadowServiceManager.addBinderService("isms", ISms.class, sms);
	}

	static ComposeMessageActivity open(long threadId) {
		return Robolectric.buildActivity(ComposeMessageActivity.class,
				ComposeMessageActivity.createComposeIntent(context(), threadId)).setup().get();
	}

	/** A file of external storage holding data. */
	static File file(String name, byte[] data) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	/** A column of a part row. */
	static String part(long partId, String column) {
		Cursor c = context().getContentResolver().query(ContentUris.withAppendedId(PartUris.CONTENT_URI, partId),
				new String[] { column }, null, null, null);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	/** The thread of a chat message received from jid, its contact loaded (as the list does); returns its id. */
	static long chatThread(String jid) {
		ContentValues m = new ContentValues();
		m.put("address", jid);
		m.put("body", "hi");
		m.put("date", System.currentTimeMillis());
		m.put("type", 1);
		m.put("read", 1);
		m.put("plus_type", 3);
		Uri row = context().getContentResolver().insert(MessageContract.CONTENT_URI, m);
		cn.obvira.data.Contact.get(jid, true);
		return column("thread_id", Long.parseLong(row.getLastPathSegment()));
	}

	/** The newest message row with an attachment, -1 when there is none. */
	static long lastAttachmentMessage() {
		Cursor c = context().getContentResolver().query(MessageContract.CONTENT_URI, new String[] { "_id" },
				"attachment_id>0", null, "_id desc");
		long id = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		return id;
	}

	/**
	 * Waits until the newest attachment row, a chat message being sent, has its file (local_path) on
	 * the file server and is announced to the chat service; returns its part id.
	 */
	static long uploadedPart(example.server.ApiServer server) throws Exception {
		waitFor(() -> lastAttachmentMessage() > 0
				&& !android.text.TextUtils.isEmpty(part(column("attachment_id", lastAttachmentMessage()), "resource_id")));
		long id = lastAttachmentMessage();
		long partId = column("attachment_id", id);
		org.junit.Assert.assertEquals(4, column("type", id));
		org.junit.Assert.assertEquals(3, column("plus_type", id));
		org.junit.Assert.assertArrayEquals(java.nio.file.Files.readAllBytes(new File(part(partId, "local_path")).toPath()),
				server.file(part(partId, "resource_id")));
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "cn.m15.isms.ICHAT_SEND".equals(i.getAction()) && i.getLongExtra("messageId", 0) == id));
		return partId;
	}

	/** A received chat message with an attachment stored on the server; returns the part id + (thread id << 32). */
	static long received(String mime, String name, String resourceId, String localPath) {
		ContentValues p = new ContentValues();
		p.put("mime_type", mime);
		p.put("filename", name);
		p.put("resource_id", resourceId);
		p.put("local_path", localPath);
		long partId = Long.parseLong(context().getContentResolver().insert(PartUris.CONTENT_URI, p).getLastPathSegment());
		ContentValues m = new ContentValues();
		m.put("address", "86.13800000001");
		m.put("body", "");
		m.put("date", System.currentTimeMillis());
		m.put("type", 1);
		m.put("read", 1);
		m.put("plus_type", 3);
		m.put("attachment_id", partId);
		long id = Long.parseLong(context().getContentResolver().insert(MessageContract.CONTENT_URI, m).getLastPathSegment());
		return partId + (column("thread_id", id) << 32);
	}

	static View openRow(long threadId) throws Exception {
		ComposeMessageActivity activity = open(threadId);
		ListView list = (ListView) activity.findViewById(R.id.conversation_message_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		return list.getAdapter().getView(0, null, list);
	}

	/** The phone's media store as pickers hand out its items: rows with _data, mime_type, _size. */
	public static final class Media extends ContentProvider {
		static final ArrayList<String[]> items = new ArrayList<String[]>();

		/** Registers the stand-in (authority "media") and files f under kind; returns its readable uri. */
		static Uri put(String kind, final File f, String mime) {
			org.robolectric.Robolectric.setupContentProvider(Media.class, "media");
			items.add(new String[] { f.getPath(), mime });
			Uri uri = Uri.parse("content://media/external/" + kind + "/media/" + items.size());
			shadowOf(context().getContentResolver()).registerInputStreamSupplier(uri, () -> {
				try {
					return new java.io.FileInputStream(f);
				} catch (java.io.FileNotFoundException e) {
					throw new IllegalStateException(e);
				}
			});
			return uri;
		}

		private static String[] item(Uri uri) {
			return items.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data", "mime_type", "_size" });
			c.addRow(new Object[] { uri.getLastPathSegment(), item(uri)[0], item(uri)[1],
					item(uri)[0] == null ? 0 : new File(item(uri)[0]).length() });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return item(uri)[1];
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
