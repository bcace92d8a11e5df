/*
 * Handler that, on message 20, reloads the add-contacts activity's contacts, sorts them, updates
 * the selected count and refreshes the list; any other message is ignored.
 */
package cn.m15.isms.activity;

import android.os.Handler;
import android.os.Message;

final class AddContactsHandler extends Handler
{
        AddContactsHandler(NewMessageAddContactsActivity activity)
        {
             super();
             this.activity = activity;
          }

  private NewMessageAddContactsActivity activity;

  public final void handleMessage(Message msg)
  {
    switch (msg.what)
    {
    default:
      return;
    case 20:
    }
    // Sorting works on the freshly reloaded data, and the refresh comes last so the list shows the
    // sorted result.
    NewMessageAddContactsActivity.reloadContacts(activity);
    activity.sortContacts();
    activity.updateCount();
    activity.refreshList();
  }
}
