package cn.m15.isms.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import cn.m15.isms.IsmsLog;

/**
 * First-run import: copies every message of the phone's SMS store into the app's store (plus type
 * 1, with its sms id and system thread id; the provider files it in the thread of its address).
 * Progress goes to the handler as what=15, arg1 done of arg2; the last one has arg1 == arg2. A
 * failure posts what=23 with arg1 0.
 */
final class MessageSyncTask implements Runnable {
	private final Context context;
	private final Handler handler;

	MessageSyncTask(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		SyncHelper.isSyncing = true;
	}

	public void run() {
		ContentResolver resolver = context.getContentResolver();
		int done = 0;
		int total = 0;
		try {
			Cursor cursor = resolver.query(MessageColumns.CONTENT_URI, SyncHelper.PROJECTION_MESSAGE, null, null,
					"date ASC");
			if (cursor != null) {
				try {
					total = cursor.getCount();
					while (cursor.moveToNext()) {
						copy(resolver, cursor);
						done++;
						if (done < total) {
							handler.sendMessage(handler.obtainMessage(15, done, total));
						}
					}
				} finally {
					cursor.close();
				}
			}
		} catch (RuntimeException e) {
			IsmsLog.error("message sync failed: %s", e);
			handler.sendMessage(handler.obtainMessage(23, 0, 0));
			total = done;
		} finally {
			SyncHelper.isSyncing = false;
		}
		handler.sendMessage(handler.obtainMessage(15, total, total));
	}

	/** One phone message, unless it is mirrored already. Outgoing boxes 4 and 6 count as sent. */
	private static void copy(ContentResolver resolver, Cursor cursor) {
		String smsId = Long.toString(cursor.getLong(0));
		Cursor existing = resolver.query(MessageContract.CONTENT_URI, SyncHelper.PROJECTION_ID, "sms_id=?",
				new String[] { smsId }, null);
		if (existing != null) {
			try {
				if (existing.getCount() > 0) {
					return;
				}
			} finally {
				existing.close();
			}
		}
		int type = cursor.getInt(6);
		ContentValues values = new ContentValues();
		values.put("sms_id", Long.valueOf(cursor.getLong(0)));
		values.put("sys_threadid", Long.valueOf(cursor.getLong(1)));
		values.put("address", cursor.getString(2));
		values.put("date", Long.valueOf(cursor.getLong(3)));
		values.put("read", Integer.valueOf(cursor.getInt(4)));
		values.put("status", Integer.valueOf(cursor.getInt(5)));
		values.put("type", Integer.valueOf(type == 4 || type == 6 ? 2 : type));
		values.put("body", cursor.getString(7));
		values.put("plus_type", Integer.valueOf(1));
		resolver.insert(MessageContract.CONTENT_URI, values);
	}
}
