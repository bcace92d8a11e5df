package cn.m15.isms.activity;

final class AddContactsAdapterRefresher
  implements Runnable
{
      AddContactsAdapterRefresher(NewMessageAddContactsActivity activity2)
      {
            activity = activity2;
          }

  private NewMessageAddContactsActivity activity;

  public final void run()
  {
    // Redraws the contact list after its data has changed.
    activity.contactAdapter.notifyDataSetChanged();
  }
}
