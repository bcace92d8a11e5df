/*
 * Resolves a media uri to a file path and MIME type. For content uris these come from the single
 * row the provider returns; for file uris they come from the path's extension. The name is then
 * taken from the path, or from the uri.
 */
package cn.m15.isms.attachment;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import cn.m15.isms.provider.ProviderHelper;

public final class MediaAttachment extends Attachment {
	public MediaAttachment(Context context, Uri dataUri)  {
		super(context, dataUri);		
		String scheme = dataUri.getScheme();
		if (scheme.equals("content")) {
			Cursor cursor = ProviderHelper.query(context, context.getContentResolver(), dataUri, null, null, null, null);
			if (cursor == null) {
				throw new IllegalArgumentException("Query on " + dataUri + " returns null result.");
			}
			try {
				if ((cursor.getCount() != 1) || !cursor.moveToFirst()){
					throw new IllegalArgumentException("Query on " + dataUri + " returns 0 or multiple rows.");
				}
				this.filePath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
				this.mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
			} finally {
				cursor.close();
			}
		} else if (scheme.equals("file")) {
			this.filePath = dataUri.getPath();
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
			// There is no fallback here: an extension the map doesn't know leaves mimeType null,
			// unlike ImageAttachment's image/jpeg default.
			mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
		}		
		// fileName is the path's last segment, unchanged.
		// With no path (a null _data column, or another scheme) the uri's last segment names it.
		this.fileName = filePath == null ? dataUri.getLastPathSegment()
				: filePath.substring(filePath.lastIndexOf('/') + 1);
	}

	public int length;
}
