/*
 * Deletes every row under MessageColumns.CONTENT_URI; the null selection and arguments put no
 * filter on the delete.
 */
package cn.obvira.data;

import android.content.Context;

import cn.m15.isms.provider.MessageColumns;

final class DeleteAllMessagesRunnable implements Runnable {
 private final Context context;

 DeleteAllMessagesRunnable(Context context) {
   this.context = context;
 }

 public final void run() {
   this.context.getContentResolver().delete(MessageColumns.CONTENT_URI, null, null);
 }
}
