/*
 * Marks a set of threads read in both app and system storage. A first pass stops at the first
 * thread whose SingleThreadUris row has read=0; if none is unread, only notifications are rebuilt.
 * Otherwise each thread's unread messages yield message ids, chat message ids and system thread
 * ids. Chat messages are acknowledged through IChatManager, and each collected conversation and
 * message gets read=1 before notifications are rebuilt.
 */
package cn.obvira.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.m15.isms.IsmsApp;
import cn.m15.isms.provider.MessageColumns;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.SingleThreadUris;
import cn.m15.isms.transaction.MessagingNotification;
import cn.m15.isms.xmpp.IChatManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

final class MarkThreadsReadRunnable implements Runnable {
  private final Context context;
  private final HashSet threadIds;

  MarkThreadsReadRunnable(Context context, HashSet threadIds) {
    this.context = context;
    this.threadIds = threadIds;
  }

  public final void run() {
    boolean hasUnread = false;
    // Used as id sets, each key mapping to itself. They are created once for all threads, so ids
    // from earlier threads are updated again on each later thread.
    HashMap sysThreadIds = new HashMap();
    HashMap messageIds = new HashMap();
    ContentResolver resolver = this.context.getContentResolver();
    Cursor cursor = null;

    Iterator iterator = this.threadIds.iterator();
    while (iterator.hasNext()) {
      long id = (Long) iterator.next();
      String selection = "read=? and _id=?";
      String[] selectionArgs = new String[2];
      selectionArgs[0] = Integer.toString(0);
      selectionArgs[1] = Long.toString(id);
      cursor = resolver.query(SingleThreadUris.CONTENT_URI,
          Conversation.UNREAD_PROJECTION, selection, selectionArgs, null);
      if (cursor != null) {
        int count = cursor.getCount();
        if (count > 0) {
          hasUnread = true;
          break;
        }
        cursor.close();
      }
    }

    // The loop breaks with the cursor still open when it finds an unread thread, so it is closed
    // here.
    if ((cursor != null) && (!cursor.isClosed()))
      cursor.close();
    if (hasUnread) {
      Iterator threadIterator = this.threadIds.iterator();
      while (threadIterator.hasNext()) {
        long id = (Long) threadIterator.next();
        ArrayList chatMessageIds = new ArrayList();
        // Columns: 0 the message id, 1 its system thread id, 2 its plus type.
        Cursor messageCursor = resolver.query(MessageContract.CONTENT_URI, Conversation.MESSAGE_READ_PROJECTION,
            "read=? and thread_id=?", new String[] {
                Integer.toString(0), Long.toString(id)
            }, null);

        if (messageCursor != null) {
          while (messageCursor.moveToNext()) {
            long msgId = messageCursor.getLong(0);
            long sysThreadId = messageCursor.getLong(1);
            int plusType = messageCursor.getInt(2);
            if (messageIds.get(msgId) == null)
              messageIds.put(msgId, msgId);
            // Only plus_type 3 message ids go to acknowledgeReadAll. It is called even when the list is
            // empty.
            if (plusType == 3)
              chatMessageIds.add(msgId);

            // A sysThreadId of 0 names no conversation row to mark read.
            if ((sysThreadId == 0L) || (sysThreadIds.get(sysThreadId) != null))
              continue;

            sysThreadIds.put(sysThreadId, sysThreadId);
          }
          messageCursor.close();
        }
        IChatManager.getInstance().acknowledgeReadAll(chatMessageIds);

        ContentValues values = new ContentValues();
        values.put("read", 1);
        iterator = sysThreadIds.keySet().iterator();
        while (iterator.hasNext()) {
          long sysThreadId = (Long) iterator.next();
      	// A failed conversation update is ignored, but a failing message update below propagates
      	// and ends the run before notifications are rebuilt.
      	try { 
      		Uri uri = ContentUris.withAppendedId(MessageColumns.CONVERSATIONS_URI, sysThreadId);
      		resolver.update(uri, values, null, null); 
      	}catch (Exception e) {
		}
        }

        iterator = messageIds.keySet().iterator();
        while (iterator.hasNext()) {
          long messageId = (Long) iterator.next();
          Uri uri = ContentUris.withAppendedId(MessageContract.CONTENT_URI, messageId);
          resolver.update(uri, values, null, null);
        }
      }
    }
    // Uses the application instance rather than the stored context.
    MessagingNotification.blockingUpdateAllNotifications(IsmsApp.getInstance());
  }
}
