package cn.m15.isms.activity;

import cn.obvira.data.ContactList;

final class ContactListRefresher
  implements Runnable
{
   ContactListRefresher(ComposeMessageActivity activity2)
                {
                 this.activity = activity2;
                                         }
   private ComposeMessageActivity activity;

  /**
   * Takes recipients from the editor while it is visible, otherwise from getRecipientList. It then
   * applies them, redraws the messages and syncs the editor if one exists.
   */
  public final void run()
  {

      ContactList localContactList;
    if (activity.isRecipientsEditorVisible())
      localContactList = activity.recipientsEditor.getContacts();
    else
      localContactList = activity.getRecipientList();
    ComposeMessageActivity.onRecipientsChanged(activity, localContactList);
      activity.messageAdapter.notifyDataSetChanged();
    if (activity.recipientsEditor != null)
      activity.recipientsEditor.addContacts(localContactList);
  }
}
