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

/**
 * Marks all messages in the given threads read when any of them has unread rows, then refreshes
 * notifications.
 */
final class MarkThreadsReadRunnable implements Runnable {
  private final Context context;
  private final HashSet threadIds;

  MarkThreadsReadRunnable(Context paramContext, HashSet paramHashSet) {
    this.context = paramContext;
    this.threadIds = paramHashSet;
  }

  public final void run() {
    boolean bool = false;
    HashMap localHashMap1 = new HashMap();
    HashMap localHashMap2 = new HashMap();
    ContentResolver localContentResolver = this.context.getContentResolver();
    Cursor localCursor = null;

    // The first pass only checks for unread rows and stops at the first hit. The cursor left open
    // by the break is closed right after the loop.
    Iterator localIterator = this.threadIds.iterator();
    while (localIterator.hasNext()) {
      long id = (Long) localIterator.next();
      String selection = "read=? and _id=?";
      String[] arrayOfString1 = new String[2];
      arrayOfString1[0] = Integer.toString(0);
      arrayOfString1[1] = Long.toString(id);
      localCursor = localContentResolver.query(SingleThreadUris.CONTENT_URI,
          Conversation.UNREAD_PROJECTION, selection, arrayOfString1, null);
      if (localCursor != null) {
        int i = localCursor.getCount();
        if (i > 0) {
          bool = true;
          break;
        }
        localCursor.close();
      }
    }

    if ((localCursor != null) && (!localCursor.isClosed()))
      localCursor.close();
    // When any single thread has unread rows, every thread is processed.
    if (bool) {
      Iterator threadIterator = this.threadIds.iterator();
      while (threadIterator.hasNext()) {
        long id = (Long) threadIterator.next();
        ArrayList localArrayList = new ArrayList();
        Cursor cursor2 = localContentResolver.query(MessageContract.CONTENT_URI, Conversation.MESSAGE_READ_PROJECTION,
            "read=? and thread_id=?", new String[] {
                Integer.toString(0), Long.toString(id)
            }, null);

        if (cursor2 != null) {
          while (cursor2.moveToNext()) {
            long msgId = cursor2.getLong(0);
            long BuddyId = cursor2.getLong(1);
            int plusType = cursor2.getInt(2);
            // The maps serve as sets and outlive a single thread, so ids collected for earlier
            // threads are updated again on later ones.
            if (localHashMap2.get(msgId) == null)
              localHashMap2.put(msgId, msgId);
            // Only plus_type 3 message ids go to acknowledgeReadAll. It is called even when the list is
            // empty.
            if (plusType == 3)
              localArrayList.add(msgId);

            // A BuddyId of 0 names no conversation row to mark read.
            if ((BuddyId == 0L) || (localHashMap1.get(BuddyId) != null))
              continue;

            localHashMap1.put(BuddyId, BuddyId);
          }
          cursor2.close();
        }
        IChatManager.getInstance().acknowledgeReadAll(localArrayList);

        ContentValues localContentValues = new ContentValues();
        localContentValues.put("read", 1);
        localIterator = localHashMap1.keySet().iterator();
        while (localIterator.hasNext()) {
          long id1 = (Long) localIterator.next();
      	// A failing conversation update is swallowed so the remaining ids still run. The message
      	// updates below have no such guard.
      	try { 
      		Uri localUri1 = ContentUris.withAppendedId(MessageColumns.CONVERSATIONS_URI, id1);
      		localContentResolver.update(localUri1, localContentValues, null, null); 
      	}catch (Exception e) {
		}
        }

        localIterator = localHashMap2.keySet().iterator();
        while (localIterator.hasNext()) {
          long id2 = (Long) localIterator.next();
          Uri uri = ContentUris.withAppendedId(MessageContract.CONTENT_URI, id2);
          localContentResolver.update(uri, localContentValues, null, null);
        }
      }
    }
    // Runs even when nothing was unread.
    MessagingNotification.blockingUpdateAllNotifications(IsmsApp.getInstance());
  }
}
