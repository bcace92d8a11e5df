package cn.m15.isms.service;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import cn.m15.isms.provider.MessageContract;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** The service tests' reads of the app's store, and their wait on the main looper. */
final class ServiceSupport {
	private ServiceSupport() {
	}

	/** Runs the main looper until done holds, at most 40 s (a chat login waits 10 s before it tries). */
	static void waitMain(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static Cursor appRow(String selection, String... args) {
		return RuntimeEnvironment.getApplication().getContentResolver().query(MessageContract.CONTENT_URI,
				new String[] { "_id", "sms_id", "type", "plus_type", "read", "body" }, selection, args, null);
	}

	static int count(String selection, String... args) {
		Cursor c = appRow(selection, args);
		int n = c.getCount();
		c.close();
		return n;
	}
}
