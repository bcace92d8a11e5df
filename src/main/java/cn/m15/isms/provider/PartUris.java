/*
 * Holds the app provider's part URI, along with the standard BaseColumns column names.
 */
package cn.m15.isms.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class PartUris implements BaseColumns {

	/** <b>Part URI: content://cn.m15.isms.provider/part</b> */
	public static final Uri CONTENT_URI = Uri
			.parse("content://cn.m15.isms.provider/part");

}
