/*
 * Runnable that sets the add-contacts title to the count of selected addresses in parentheses, for
 * example "(3)" for three selections.
 */
package cn.m15.isms.activity;

final class AddContactsCountUpdater
  implements Runnable
{
  AddContactsCountUpdater(NewMessageAddContactsActivity activity)
  {
        this.activity = activity;
      }

  private NewMessageAddContactsActivity activity;

  public final void run()
  {
    activity.titleView.setText("(" + activity.selectedAddresses.size() + ")");
  }
}
