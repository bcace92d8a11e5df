package cn.m15.isms.activity;

import android.app.Dialog;
import android.view.View;

final class ComposeDismissListener
  implements View.OnClickListener
{
    private final Dialog dialog;

            ComposeDismissListener(ComposeMessageActivity activity2, Dialog dialog2)
        {
              activity = activity2;
              dialog = dialog2;
          }

private ComposeMessageActivity activity;

  /**
   * Only dismisses the dialog; the held activity is not used.
   */
  public final void onClick(View v)
  {
    dialog.dismiss();
  }
}
