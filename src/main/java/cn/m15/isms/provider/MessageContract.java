/*
 * Exposes the content URI of the app's message table, with BaseColumns supplying the standard _id
 * column names.
 */
package cn.m15.isms.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class MessageContract implements BaseColumns {
	

	
	/** <b>Message URI: content://cn.m15.isms.provider/message</b> */
	public static final Uri CONTENT_URI = Uri
			.parse("content://cn.m15.isms.provider/message");

}
