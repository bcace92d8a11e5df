package cn.m15.isms.activity;

import android.widget.TextView;

import cn.obvira.data.Contact;

final class SearchContactUpdateListener
  implements Contact.UpdateListener
{
  SearchContactUpdateListener(SearchActivity activity2)
        {
             activity = activity2;
           }
  private SearchActivity activity;
  /**
   * Updates the result row for a changed contact; contacts not in the result map are ignored.
   */
  public final void onUpdate(Contact paramContact)
  {
    TextView localTextView = (TextView)activity.resultMap.get(paramContact);
    if (localTextView != null)
      localTextView.setText(paramContact.getNameAndNumber());
  }
}
