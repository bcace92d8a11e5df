/*
 * Deletes one message row by id in the message provider and, if that row links to another record,
 * deletes that record as well. The link column is read first with MessageDeleter's selection and
 * projection, because the row is gone after the first delete. The row is removed through
 * ProviderHelper, and the linked record is removed directly through the ContentResolver.
 */
package cn.m15.isms.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import cn.m15.isms.provider.MessageColumns;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.PlusContract;
import cn.m15.isms.provider.ProviderHelper;

final class MessageDeleteTask implements Runnable {
    private final Context context;
    private final long messageId;

    MessageDeleteTask(Context context, long messageId) {
        this.context = context;
        this.messageId = messageId;
    }

    @Override
    public final void run() {
        final ContentResolver cr = context.getContentResolver();

        // Get the linked id from the sms_id column
        long plusId = -1;
        // Only the first matching row is read, and column 0 is sms_id in PLUS_PROJECTION; with no
        // row or a null cursor plusId stays -1.
        Cursor cursor = context.getContentResolver().query(MessageContract.CONTENT_URI,
                MessageDeleter.PLUS_PROJECTION, MessageDeleter.ID_SELECTION,
                new String[] { String.valueOf(messageId) }, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                plusId = cursor.getLong(0);
            }
            cursor.close();
        }

        // Delete sms
        Uri uri = ContentUris.withAppendedId(MessageContract.CONTENT_URI, messageId);
        ProviderHelper.delete(context, cr, uri, null, null);

        // Delete plus sms, IM
        if (plusId > 0) {
            try {
                Uri plusUri = Uri.withAppendedPath(MessageColumns.CONTENT_URI, Long.toString(plusId));
                cr.delete(plusUri, null, null);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
    }
}
