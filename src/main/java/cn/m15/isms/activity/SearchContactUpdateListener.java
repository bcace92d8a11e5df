/*
 * Contact update listener that rewrites the search result row mapped to the updated contact with
 * its new name and number; contacts without a row are ignored.
 */
package cn.m15.isms.activity;

import android.widget.TextView;

import cn.obvira.data.Contact;

final class SearchContactUpdateListener
  implements Contact.UpdateListener
{
  SearchContactUpdateListener(SearchActivity activity)
        {
             this.activity = activity;
           }
  private SearchActivity activity;
  public final void onUpdate(Contact contact)
  {
    TextView row = (TextView)activity.resultMap.get(contact);
    if (row != null)
      row.setText(contact.getNameAndNumber());
  }
}
