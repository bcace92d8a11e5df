/*
 * Runnable that reports the current recipients to the compose activity, taking them from the
 * recipients editor when it is visible and otherwise from the activity's recipient list.
 */
package cn.m15.isms.activity;

import cn.obvira.data.ContactList;

final class ComposeContactListRunnable
  implements Runnable              {
                 ComposeContactListRunnable(ComposeMessageActivity activity)
                            {
                             this.activity = activity;
                                                         }

    private ComposeMessageActivity activity;

  public final void run()
  {
    ContactList recipients = activity.isRecipientsEditorVisible() ? activity.recipientsEditor.getContacts() : activity.getRecipientList();
    ComposeMessageActivity.onRecipientsChanged(activity, recipients);
  }
}
