/*
 * View click listener holding one dialog and closing it on each click, whatever view was clicked.
 */
package cn.m15.isms.activity;

import android.app.Dialog;
import android.view.View;

final class ComposeDismissListener
  implements View.OnClickListener
{
    private final Dialog dialog;

            ComposeDismissListener(ComposeMessageActivity activity, Dialog dialog)
        {
              this.activity = activity;
              this.dialog = dialog;
          }

private ComposeMessageActivity activity;

  public final void onClick(View v)
  {
    dialog.dismiss();
  }
}
