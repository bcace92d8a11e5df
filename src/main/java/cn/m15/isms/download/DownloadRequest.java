package cn.m15.isms.download;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

import cn.m15.isms.activity.MessageItem;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.PartUris;
import cn.m15.isms.provider.ProviderHelper;

/**
 * One download: where the file goes (a folder under external storage) and, for a message
 * attachment, which part row learns the local file once it is there.
 */
public class DownloadRequest {
    final MessageItem item;
    final String subdir;
    String filePath;
    volatile int progress = 0;
    volatile boolean cancelled = false;

    /** An attachment of a message row, saved under subdir (e.g. "/isms/thumbnail"). */
    public DownloadRequest(MessageItem item, String subdir) {
        this.item = item;
        this.subdir = subdir;
    }

    /** A plain file, saved at filePath, or under subdir by the url's name when filePath is empty. */
    public DownloadRequest(String filePath, String subdir) {
        this.item = null;
        this.subdir = subdir;
        this.filePath = filePath;
    }

    final void prepare(String url) {
        if (!TextUtils.isEmpty(filePath)) {
            return;
        }
        String name = null;
        if (item != null) {
            name = !TextUtils.isEmpty(item.filename) ? item.filename : item.resourceId;
        }
        if (TextUtils.isEmpty(name)) {
            name = Uri.parse(url).getLastPathSegment();
        }
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + subdir);
        filePath = new File(dir, name.replace('/', '_')).getPath();
    }

    /** Records the saved file in the part row, as a thumbnail or as the attachment itself. */
    final void onDone(Context context) {
        if (item == null || item.attachmentId <= 0) {
            return;
        }
        ContentValues values = new ContentValues(1);
        values.put(subdir.endsWith("/thumbnail") ? "thumbnail" : "local_path", filePath);
        ProviderHelper.update(context, context.getContentResolver(),
                ContentUris.withAppendedId(PartUris.CONTENT_URI, item.attachmentId), values, null, null);
        context.getContentResolver().notifyChange(MessageContract.CONTENT_URI, null);
    }
}
