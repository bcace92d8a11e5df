/*
 * Loads a contact photo on the thread that runs this task. It queries one contacts Data row for
 * the given id, decodes its data15 blob into a bitmap, and posts a BitmapSetRunnable to
 * ComposeTitle's handler so the bitmap is applied on that handler's thread.
 */
package cn.m15.isms.activity;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;

final class TitlePhotoLoader implements Runnable {
    final ComposeTitle title;
    private final Context context;
    private final long contactId;

    TitlePhotoLoader(ComposeTitle composeTitle, Context context, long id) {
        this.title = composeTitle;
        this.context = context;
        this.contactId = id;
    }

    @Override
    public final void run() {
        Cursor cursor = null;
        Bitmap bitmap = null;
        try {
            // The id is appended to the Data URI, so it selects a single data row, and only the
            // data15 column is fetched.
            cursor = this.context.getContentResolver().query(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, this.contactId), new String[]{"data15"}, null, null, null);
            // If there is no row or the photo is NULL, bitmap stays null and nothing is posted.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                byte[] photoData = cursor.getBlob(0);
                // BitmapFactory returns null for bytes it cannot decode, and that case also posts
                // nothing.
                bitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, null);
            }
        } finally {
            // The cursor is closed even when the query or decode throws; the exception still
            // leaves run.
            if (cursor != null) {
                cursor.close();
            }
        }
        if (bitmap != null) {
            this.title.handler.post(new BitmapSetRunnable(this, bitmap));
        }
    }
}
