package cn.m15.isms.activity;

import android.content.DialogInterface;

final class EmptyDialogClickListener
  implements DialogInterface.OnClickListener
{
        EmptyDialogClickListener(ComposeMessageActivity activity2)
        {
           activity = activity2;
                             }

    private ComposeMessageActivity activity;

  /**
   * Does nothing on click; the held activity is not used.
   */
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
  }
}
