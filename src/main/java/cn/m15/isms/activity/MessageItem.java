/*
 * Snapshot of one message row, read from a cursor's current position at construction and exposed
 * through public fields.
 */
package cn.m15.isms.activity;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.util.DateUtils;

public final class MessageItem {
    public final int box;
    public final long id;
    private Context context;
    public String address;
    public String body;
    public String timestamp;
    public boolean locked;
    public int pluginType;
    public long attachmentId;
    public String localPath;
    public String mimeType;
    public String resourceId;
    public String thumbnail;
    public String filename;
    public int deliveryStatus;
    public Uri uri;

    /**
     * Column numbers follow MessageListAdapter.PROJECTION order: 0 _id, 2 address, 3 body, 4 date,
     * 5 plus_type, 6 type into box, 7 status into deliveryStatus, 8 locked, and 9 to 14 the
     * attachment columns. The cursor must sit on a row.
     */
    MessageItem(Context context, Cursor cursor) {
        this.context = context;
        id = cursor.getLong(0);
        box = cursor.getInt(6);
        // The id is appended as a path segment, so id 42 gives MessageContract.CONTENT_URI
        // followed by "/42".
        uri = ContentUris.withAppendedId(MessageContract.CONTENT_URI, id);
        address = cursor.getString(2);
        deliveryStatus = cursor.getInt(7);
        pluginType = cursor.getInt(5);
        body = cursor.getString(3);
        timestamp = DateUtils.formatDateTime(cursor.getLong(4));
        // Any non-zero value counts as locked.
        locked = cursor.getInt(8) != 0;
        attachmentId = cursor.getLong(9);
        localPath = cursor.getString(10);
        mimeType = cursor.getString(11);
        resourceId = cursor.getString(12);
        thumbnail = cursor.getString(13);
        filename = cursor.getString(14);
    }

    @Override
    public final String toString() {
        return "body: " + body + " box: " + box + " delivery status: " + deliveryStatus;
    }
}
