package cn.m15.isms.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

/**
 * The phone's own SMS store, and the box moves of a message row.
 */
public final class MessageColumns {

	/** <b>System SMS URI: content://sms</b> */
	public static final Uri CONTENT_URI = Telephony.Sms.CONTENT_URI;

	/** <b>System SMS conversations URI: content://sms/conversations</b> (a thread id is appended) */
	public static final Uri CONVERSATIONS_URI = Telephony.Sms.Conversations.CONTENT_URI;

	/**
	 * Moves the message at uri into the box given by folder (1 inbox, 2 sent, 4 outbox, 5 failed,
	 * 6 queued) with the given error code; outgoing boxes mark it read, failed and queued ones unread.
	 *
	 * @return true when exactly one row moved
	 */
	public static boolean moveMessage(Context context, Uri uri, int folder, int error) {
		if (uri == null) {
			return false;
		}
		ContentValues values = new ContentValues(3);
		values.put("type", Integer.valueOf(folder));
		if (folder == 5 || folder == 6) {
			values.put("read", Integer.valueOf(0));
		} else if (folder == 2 || folder == 4) {
			values.put("read", Integer.valueOf(1));
		}
		values.put("error_code", Integer.valueOf(error));
		return ProviderHelper.update(context, context.getContentResolver(), uri, values, null, null) == 1;
	}
}
