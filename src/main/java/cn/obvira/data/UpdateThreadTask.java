/*
 * Named Thread that performs a single ContentResolver update with the given Uri and values, using
 * a where clause held in a StringBuilder.
 */
package cn.obvira.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

final class UpdateThreadTask extends Thread {
	private final ContentResolver resolver;
	private final Uri uri;
	private final ContentValues values;
	private final StringBuilder selectionBuilder;
	private RecipientIdCache cache;

	UpdateThreadTask(RecipientIdCache cache, String threadName,
	        ContentResolver cr, Uri uri,
	        ContentValues values, StringBuilder whereClause) {
		super(threadName);
		this.cache = cache;
		resolver = cr;
		this.uri = uri;
		this.values = values;
		selectionBuilder = whereClause;
	}

	@Override
	public final void run() {
		// The builder becomes a String only when the thread runs, so text appended before run is
		// included; selection arguments are always null, so the clause must carry its values
		// inline.
		resolver.update(this.uri, this.values, this.selectionBuilder.toString(),
				null);
	}
}
