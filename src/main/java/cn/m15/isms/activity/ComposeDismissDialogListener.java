/*
 * Click listener that dismisses the dialog it was built with whenever the view it is attached to
 * is clicked.
 */
package cn.m15.isms.activity;

import android.app.Dialog;
import android.view.View;

final class ComposeDismissDialogListener
  implements View.OnClickListener
{
  private final Dialog dialog;
  ComposeDismissDialogListener(ComposeMessageActivity activity, Dialog dialog)
  {
        this.activity = activity;
         this.dialog = dialog;
   }

private ComposeMessageActivity activity;

  public final void onClick(View v)
  {
    this.dialog.dismiss();
  }
}
