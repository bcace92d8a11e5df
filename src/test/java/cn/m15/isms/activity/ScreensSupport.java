package cn.m15.isms.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import cn.m15.isms.provider.ProviderUris;

import java.util.concurrent.Callable;

/** Test helper of the screens: waits for work the screens start on their own threads. */
final class ScreensSupport {
	private ScreensSupport() {
	}

	private static int testsRun;

	/**
	 * Uses up app thread ids, more in each test, so that a test's threads get ids that no earlier
	 * test of this JVM cached a conversation for (the conversation cache is static).
	 */
	static void freshThreadIds(Context context) {
		int count = 40 + 10 * testsRun++;
		for (int i = 0; i < count; i++) {
			Cursor c = context.getContentResolver().query(ProviderUris.THREAD_ID.buildUpon()
					.appendQueryParameter("recipient", "99" + i).build(), null, null, null, null);
			if (c != null)
				c.close();
		}
	}

	/** Runs the main looper until done answers true (at most 10 s). */
	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
