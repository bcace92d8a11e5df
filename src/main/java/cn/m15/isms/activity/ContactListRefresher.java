/*
 * Runnable that reads the current recipients, reports them to the compose activity, refreshes the
 * message list, and then adds them to the recipients editor.
 */
package cn.m15.isms.activity;

import cn.obvira.data.ContactList;

final class ContactListRefresher
  implements Runnable
{
   ContactListRefresher(ComposeMessageActivity activity)
                {
                 this.activity = activity;
                                         }
   private ComposeMessageActivity activity;

  public final void run()
  {

      ContactList recipients;
    // Recipients come from the editor only while it is visible; otherwise the activity's own list
    // is used.
    if (activity.isRecipientsEditorVisible())
      recipients = activity.recipientsEditor.getContacts();
    else
      recipients = activity.getRecipientList();
    ComposeMessageActivity.onRecipientsChanged(activity, recipients);
      activity.messageAdapter.notifyDataSetChanged();
    // The editor field can be null, so it is checked before recipients are added.
    if (activity.recipientsEditor != null)
      activity.recipientsEditor.addContacts(recipients);
  }
}
