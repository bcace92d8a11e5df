package cn.m15.isms.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class PlusContract implements BaseColumns {


	/** <b>Plus URI: content://cn.m15.isms.provider/plus</b> */
	public static final Uri CONTENT_URI = Uri
			.parse("content://cn.m15.isms.provider/plus");

	/** <b>Channels URI: content://cn.m15.isms.provider/plus/channels</b>, the same rows as CONTENT_URI */
	public static final Uri CONTENT_URI_CHANNELS = Uri
			.parse("content://cn.m15.isms.provider/plus/channels");

}
