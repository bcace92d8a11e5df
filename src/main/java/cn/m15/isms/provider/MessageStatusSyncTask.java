/*
 * Builds a map from each phone message id to its normalized box, then walks the app rows whose
 * sms_id is positive and rewrites the type of each row whose box differs. A null cursor ends the
 * run early. Any runtime failure is only logged, so one failed query or update stops the pass
 * without reaching the caller.
 */
package cn.m15.isms.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

import cn.m15.isms.IsmsLog;

/**
 * Status re-sync: gives each mirrored message (sms_id set) the box its phone message has now,
 * outgoing boxes 4 and 6 counting as sent as in the import.
 */
final class MessageStatusSyncTask implements Runnable {
	private final Context context;

	MessageStatusSyncTask(Context context) {
		this.context = context;
	}

	public void run() {
		ContentResolver resolver = context.getContentResolver();
		try {
			// Phone id to box, with 4 and 6 folded into 2; for example a phone row of type 6 maps
			// to 2, so a mirrored row already of type 2 is left alone.
			HashMap types = new HashMap();
			Cursor cursor = resolver.query(MessageColumns.CONTENT_URI, SyncHelper.PROJECTION_TYPE, null, null, null);
			if (cursor == null) {
				return;
			}
			try {
				while (cursor.moveToNext()) {
					int type = cursor.getInt(1);
					types.put(Long.valueOf(cursor.getLong(0)), Integer.valueOf(type == 4 || type == 6 ? 2 : type));
				}
			} finally {
				cursor.close();
			}
			// Rows with sms_id of 0 or less have no phone message behind them and are not visited.
			cursor = resolver.query(MessageContract.CONTENT_URI, new String[] { "sms_id", "type" }, "sms_id>0", null,
					null);
			if (cursor == null) {
				return;
			}
			try {
				while (cursor.moveToNext()) {
					Integer type = (Integer) types.get(Long.valueOf(cursor.getLong(0)));
					// A phone message that no longer exists gives null, and its app row keeps its
					// type.
					if (type != null && type.intValue() != cursor.getInt(1)) {
						ContentValues values = new ContentValues(1);
						values.put("type", type);
						// Keyed by sms_id, so every app row sharing that phone id gets the new
						// type.
						resolver.update(MessageContract.CONTENT_URI, values, "sms_id=?",
								new String[] { Long.toString(cursor.getLong(0)) });
					}
				}
			} finally {
				cursor.close();
			}
		} catch (RuntimeException e) {
			IsmsLog.error("message status sync failed: %s", e);
		}
	}
}
