package cn.m15.isms.activity;

import android.content.DialogInterface;

final class ComposeOptionsClickListener
  implements DialogInterface.OnClickListener
{
  ComposeOptionsClickListener(ComposeMessageActivity activity)
  {
        this.activity = activity;
     this.flag = false;
   }

private final boolean flag;
    private ComposeMessageActivity activity;

  /**
   * Item 3 opens the voice recorder. Any other index runs the menu action stored in that adapter entry. The
   * dialog closes either way.
   */
  public final void onClick(DialogInterface dialog, int which)
  {
    if (which == 3)
      ComposeMessageActivity.showRecordDialog(activity);
    else
      ComposeMessageActivity.onInsertItemSelected(activity, ((IndexedValueEntry)activity.plusMenuAdapter.getItem(which)).getIndex());
    dialog.dismiss();
  }
}
