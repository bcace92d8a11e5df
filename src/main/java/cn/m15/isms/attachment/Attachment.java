/*
 * Holds an attachment's context and source uri; subclass constructors fill in its file path, MIME
 * type and file name.
 */
package cn.m15.isms.attachment;

import android.content.Context;
import android.net.Uri;

public class Attachment {
	protected final Context context;
	public Uri uri;
	public String filePath;
	public String mimeType;
	public String fileName;

	public Attachment(Context context, Uri dataUri) {
		this.context = context;
		this.uri     = dataUri;
	}
}
