/*
 * Background thread that loads contact photo blobs in batches for a ContactPhotoCache. requestLoad
 * posts a message, and the thread must already be started so that getLooper returns its looper. On
 * this thread, handleMessage has the cache fill the id and argument lists, runs one IN query on
 * the contacts Data table, binds each blob it finds and binds null for ids left unmatched.
 * Afterwards it sends message 2 to the cache's handler, even when no ids were pending.
 */
package cn.m15.isms.activity;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract;

import java.util.ArrayList;

final class ContactPhotoLoader extends HandlerThread implements Handler.Callback {
    /**
     * These buffers are reused across messages instead of being reallocated for each batch.
     */
    private final StringBuilder selectionBuilder = new StringBuilder();
    private final ArrayList pendingIds = new ArrayList();
    private final ArrayList selectionArgs = new ArrayList();
    private Handler handler;
    private ContactPhotoCache owner;
    private final ContentResolver resolver;

    public ContactPhotoLoader(ContactPhotoCache photoManager, ContentResolver contentResolver) {
        super("ContactPhotoLoader");
        owner = photoManager;
        resolver = contentResolver;
    }

    public final void requestLoad() {
        if (handler == null) {
            // The handler is created lazily on the first request, on this thread's looper, with
            // this object as its callback.
            handler = new Handler(getLooper(), this);
        }
        handler.sendEmptyMessage(0);
    }

    public final boolean handleMessage(Message message) {
        owner.collectPendingIds(pendingIds, selectionArgs);
        int size = pendingIds.size();
        if (size != 0) {
            int i;
            selectionBuilder.setLength(0);
            // Adds one placeholder per id, so three ids give "_id IN(?,?,?)". The id values are
            // bound separately through selectionArgs.
            selectionBuilder.append("_id IN(");
            for (i = 0; i < size; i++) {
                if (i != 0) {
                    selectionBuilder.append(',');
                }
                selectionBuilder.append('?');
            }
            selectionBuilder.append(')');
            Cursor cursor = null;
            try {
                // Column 0 of the projection is read as the row id and column 1 as the photo blob.
                cursor = resolver.query(ContactsContract.Data.CONTENT_URI, owner.projection,
                        selectionBuilder.toString(),
                        (String[]) selectionArgs.toArray(ContactPhotoCache.emptyArray), null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        Long id = Long.valueOf(cursor.getLong(0));
                        owner.bindPhoto(id, cursor.getBlob(1));
                        // id is a Long, so remove(Object) drops that id rather than an index.
                        pendingIds.remove(id);
                    }
                }
            } catch (Exception e) {
                // If the query fails, the error is printed and every id still pending is bound to
                // null below.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Ids without a photo row are bound to no photo.
            int remaining = pendingIds.size();
            for (i = 0; i < remaining; i++) {
                owner.bindPhoto((Long) pendingIds.get(i), null);
            }
        }
        owner.handler.sendEmptyMessage(2);
        return true;
    }
}
