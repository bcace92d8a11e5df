/*
 * Defines the content URI used to query the provider's search path.
 */
package cn.m15.isms.provider;

import android.net.Uri;

public final class SearchContract {
	
	/** <b>Search URI: content://cn.m15.isms.provider/search </b> */
	public static final Uri CONTENT_URI = Uri
			.parse("content://cn.m15.isms.provider/search");

}
