/*
 * Runnable that counts the rows of the owner's message uri whose person_id equals personId, using
 * the owner's id projection. It writes the result to the group it was given, so the group's muted
 * flag follows whether that person has any stored messages.
 */
package cn.m15.isms.xmpp;

import android.content.ContentResolver;
import android.database.Cursor;

import cn.m15.isms.provider.ProviderHelper;

/**
 * Sets group.muted to true when the person has no messages in messageUri or the query
 * returns no cursor, and false otherwise.
 */
final class BuddyGroupTask
  implements Runnable
{
  private final ContactGroup group;
  private IChatManager owner;
  private final long personId;

  BuddyGroupTask(IChatManager manager, long id, ContactGroup group)
  {
    this.owner = manager;
    this.personId = id;
    this.group = group;
  }

  public final void run()
  {
    boolean hasMessages = true;
    ContentResolver resolver = this.owner.context.getContentResolver();
    // personId is a long, so the concatenated selection holds only digits and at most a minus
    // sign.
    String selection = "person_id=" + Long.toString(this.personId);
    Cursor msgCursor = ProviderHelper.query(owner.context, resolver, owner.messageUri, 
    		owner.idProjection, selection, null, null);
    if (msgCursor != null) {
      int count = msgCursor.getCount();
      if (count <= 0) {
        hasMessages = false;
      }
      msgCursor.close();
    } else {
    	hasMessages = false;
    }
    
    this.group.muted = !hasMessages;
  }
}
