package cn.m15.isms.attachment;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.m15.isms.provider.ProviderHelper;

/**
 * Attachment of any other kind; its mimeType is always the literal "misc".
 */
public final class MiscAttachment extends Attachment {
	public MiscAttachment(Context context, Uri dataUri) {
		super(context, dataUri);

		String scheme = dataUri.getScheme();
		if (scheme.equals("content")) {
			Cursor cursor = ProviderHelper.query(context, context
					.getContentResolver(), dataUri, null, null, null, null);
			if (cursor == null) {
				throw new IllegalArgumentException("Query on " + dataUri
						+ " returns null result.");
			}
			try {
				// Exactly one row is required; zero or several rows reject the uri.
				if ((cursor.getCount() != 1) || !cursor.moveToFirst()) {
					throw new IllegalArgumentException("Query on " + dataUri
							+ " returns 0 or multiple rows.");
				}
				filePath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
			} finally {
				cursor.close();
			}
		} else if (scheme.equals("file")) {
			filePath = dataUri.getPath();
		}

		this.mimeType = "misc";

		// Unlike ImageAttachment, spaces in the name are kept.
		// With no path (a null _data column, or another scheme) the uri's last segment names it.
		this.fileName = filePath == null ? dataUri.getLastPathSegment()
				: filePath.substring(filePath.lastIndexOf('/') + 1);
	}
}
