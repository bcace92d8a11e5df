package cn.m15.isms.compose;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;

import cn.m15.isms.activity.ComposeMessageActivity;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.PartUris;

import java.io.File;
import java.io.FileOutputStream;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;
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
}
