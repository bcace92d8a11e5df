package cn.m15.isms.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import cn.m15.isms.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageSyncTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();
	private final List<int[]> progress = new ArrayList<int[]>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			progress.add(new int[] { msg.what, msg.arg1, msg.arg2 });
		}
	};

	@Before
	public void setUp() {
		TestSupport.registerHostProviders();
	}

	private int[] syncToEnd() throws InterruptedException {
		SyncHelper.startSync(context, handler);
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (int[] p : progress) {
				if (p[0] == 15 && p[1] == p[2]) {
					assertFalse(SyncHelper.isSyncing);
					return p;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("sync did not finish: " + progress.size());
	}

	@Test
	public void emptyPhoneStoreEndsAtOnce() throws Exception {
		int[] last = syncToEnd();
		assertEquals(0, last[1]);
		assertEquals(1, progress.size());
	}

	@Test
	public void firstRunImportCopiesPhoneMessagesIntoThreads() throws Exception {
		TestSupport.putPhoneSms(context, "13800000001", "one", 1000, 1, 1);
		TestSupport.putPhoneSms(context, "13800000001", "two", 2000, 2, 1);
		TestSupport.putPhoneSms(context, "13900000002", "three", 3000, 1, 0);
		int[] last = syncToEnd();
		assertEquals(3, last[2]);
		assertEquals(3, progress.size());
		assertEquals(1, progress.get(0)[1]);

		Cursor threads = resolver.query(SingleThreadUris.CONTENT_URI, new String[] { "message_count", "snippet", "read" },
				null, null, null);
		assertEquals(2, threads.getCount());
		threads.moveToFirst(); // newest first
		assertEquals("three", threads.getString(1));
		assertEquals(0, threads.getInt(2));
		threads.moveToNext();
		assertEquals(2, threads.getInt(0));
		assertEquals("two", threads.getString(1));
		Cursor m = resolver.query(MessageContract.CONTENT_URI, new String[] { "plus_type", "sms_id", "sys_threadid", "type" },
				"body=?", new String[] { "two" }, null);
		m.moveToFirst();
		assertEquals(1, m.getInt(0));
		assertEquals(2, m.getLong(1));
		assertTrue(m.getLong(2) > 0);

		// the status re-sync brings a changed box over
		ContentValues failed = new ContentValues();
		failed.put("type", 5);
		resolver.update(TestSupport.SMS, failed, "_id=2", null);
		new MessageStatusSyncTask(context).run();
		m = resolver.query(MessageContract.CONTENT_URI, new String[] { "type" }, "sms_id=2", null, null);
		m.moveToFirst();
		assertEquals(5, m.getInt(0));
	}
}
