/*
 * Holds the app provider's plus_type URI, along with the standard BaseColumns column names.
 */
package cn.m15.isms.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class PlusTypeContract implements BaseColumns {

	/** <b>Plus type URI: content://cn.m15.isms.provider/plus_type</b> */
	public static final Uri CONTENT_URI = Uri
			.parse("content://cn.m15.isms.provider/plus_type");

}
