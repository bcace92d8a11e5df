/*
 * Runnable that tells the add-contacts activity's contact adapter its data changed, so the list
 * redraws from the current contents.
 */
package cn.m15.isms.activity;

final class AddContactsAdapterRefresher
  implements Runnable
{
      AddContactsAdapterRefresher(NewMessageAddContactsActivity activity)
      {
            this.activity = activity;
          }

  private NewMessageAddContactsActivity activity;

  public final void run()
  {
    activity.contactAdapter.notifyDataSetChanged();
  }
}
