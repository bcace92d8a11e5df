/*
 * Marks one conversation's messages read while holding its markAsReadLock. If markAsReadBlocked is
 * set, it first waits on that lock. It then checks for unread rows under the uri. Only when some
 * remain does it send read receipts (if enabled), update the thread's messages and mark the system
 * copy read. clearUnread runs whenever uri is non-null, and notifications are rebuilt at the end.
 */
package cn.obvira.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import cn.m15.isms.IsmsLog;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.transaction.MessagingNotification;
import cn.m15.isms.xmpp.IChatManager;

final class MarkAsReadRunnable implements Runnable {
  private Conversation conversation;
  private final Uri uri;

  MarkAsReadRunnable(Conversation conversation, Uri uri) {
    this.conversation = conversation;
    this.uri = uri;
  }

  public final void run() {
    synchronized (this.conversation.markAsReadLock) {
      // The wait happens at most once: after a notify or interrupt, the run goes on without
      // checking markAsReadBlocked again.
      if (this.conversation.markAsReadBlocked)
        try {
          this.conversation.markAsReadLock.wait();
        } catch (InterruptedException e) {
        }
      if (this.uri != null) {
        Conversation.buildReadContentValues();
        ContentResolver resolver = this.conversation.context.getContentResolver();
        // Stays true if the query throws or returns null, so an unknown unread count still leads
        // to the update.
        boolean needUpdate = true;
        Cursor cursor = null;
        try {
            cursor = resolver.query(this.uri, Conversation.UNREAD_PROJECTION, "read=0", null, null);
            if (cursor != null)
              if (cursor.getCount() <= 0)
                needUpdate = false;
          } catch (Exception e) {
          } finally {
            try {
              if (cursor != null) {
                cursor.close();
              }
            } catch (Exception e) {

            }

          }
        if (needUpdate) {
          IsmsLog.debug("markAsRead: update read for thread uri: " + this.uri);
          if (IChatManager.sendIchat)
            Conversation.sendReadReceipts(this.conversation);
          resolver.update(MessageContract.CONTENT_URI, Conversation.readContentValues,
              "thread_id=? and read=0", new String[] {
                  String.valueOf(this.conversation.threadId)
              });
          this.conversation.markAsReadSystem();
        }
        // Runs even when no unread rows were found.
        Conversation.clearUnread(this.conversation);
        
      }
    }
    // Runs outside the lock, and also when uri is null.
    MessagingNotification.blockingUpdateAllNotifications(this.conversation.context);
  }
}
