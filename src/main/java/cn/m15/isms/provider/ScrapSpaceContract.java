/*
 * Defines the scrapSpace content URI and a fixed temporary JPEG path under external storage.
 */
package cn.m15.isms.provider;

import android.net.Uri;
import android.os.Environment;

public final class ScrapSpaceContract {
	/** <b> Message URI: content://cn.m15.isms.provider/scrapSpace</b>*/
	public static final Uri CONTENT_URI = Uri
			.parse("content://cn.m15.isms.provider/scrapSpace");
	
	/** Temp image store path */
	public static final String TEMP_IMAGE_PATH = Environment.getExternalStorageDirectory().getPath() 
			+ "/isms/image/.temp.jpg";
}
