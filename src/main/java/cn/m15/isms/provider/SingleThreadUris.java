/*
 * Holds the app provider's threads URI; MessagingNotification appends a thread id to it.
 */
package cn.m15.isms.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class SingleThreadUris implements BaseColumns {

	/** <b>Threads URI: content://cn.m15.isms.provider/threads</b> */
	public static final Uri CONTENT_URI = Uri
			.parse("content://cn.m15.isms.provider/threads");

}
