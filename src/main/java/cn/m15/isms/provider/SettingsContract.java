/*
 * Holds the app provider's settings URI, along with the standard BaseColumns column names.
 */
package cn.m15.isms.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class SettingsContract implements BaseColumns {

	/** <b>Settings URI: content://cn.m15.isms.provider/settings</b> */
	public static final Uri CONTENT_URI = Uri
			.parse("content://cn.m15.isms.provider/settings");

}
