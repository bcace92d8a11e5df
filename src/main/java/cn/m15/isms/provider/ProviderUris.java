package cn.m15.isms.provider;

import android.net.Uri;

public final class ProviderUris {

	/** <b>Canonical addresses URI: content://cn.m15.isms.provider/canonical-addresses</b> (columns _id, address) */
	public static final Uri CANONICAL_ADDRESSES = Uri
			.parse("content://cn.m15.isms.provider/canonical-addresses");

	/**
	 * <b>Thread id URI: content://cn.m15.isms.provider/threadID?recipient=a&recipient=b</b>: a query
	 * answers the one row _id of the thread of those recipients, created when it is missing.
	 */
	public static final Uri THREAD_ID = Uri
			.parse("content://cn.m15.isms.provider/threadID");
}
