package cn.m15.isms.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;

import cn.m15.isms.provider.ProviderUris;
import cn.m15.isms.util.ApiConfig;
import example.server.ApiServer;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/** Test helper of the screens: waits for work the screens start on their own threads. */
public final class ScreensSupport {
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

	/** Runs the main looper until done answers true; fails the test after 10 s. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end)
				fail("condition not met in time");
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Starts the HTTP API stand-in and points the app at it. */
	public static ApiServer startApi() throws Exception {
		ApiServer api = ApiServer.start().publish();
		ApiConfig.init();
		return api;
	}

	public static void stopApi(ApiServer api) {
		api.stop();
		System.clearProperty("isms.api");
		System.clearProperty("isms.files");
		ApiConfig.init();
	}

	/** Whether the stand-in got a request with this action. */
	public static boolean requested(ApiServer api, String action) {
		synchronized (api) {
			for (JSONObject r : api.requests)
				if (action.equals(r.optString("action")))
					return true;
		}
		return false;
	}

	/** The phone's SMS service, which Robolectric lacks; messages sent go to ShadowSmsManager. */
	public static void smsService() {
		ReflectionHelpers.setStaticField(TelephonyManager.class, "sServiceHandleCacheEnabled", true);
		ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", ReflectionHelpers.createNullProxy(ISms.class));
	}
}
