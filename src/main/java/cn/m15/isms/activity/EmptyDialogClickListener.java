/*
 * Dialog click listener that does nothing, so the button just lets the dialog's default dismissal
 * close it.
 */
package cn.m15.isms.activity;

import android.content.DialogInterface;

final class EmptyDialogClickListener
  implements DialogInterface.OnClickListener
{
        EmptyDialogClickListener(ComposeMessageActivity composeActivity)
        {
           activity = composeActivity;
                             }

    private ComposeMessageActivity activity;

  public final void onClick(DialogInterface dialog, int which)
  {
  }
}
