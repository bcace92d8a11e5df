/*
 * Dialog button listener tied to a FetionPreference screen; its click handler is empty, so the
 * button does no work of its own.
 */
package cn.m15.isms.preference;

import android.content.DialogInterface;

final class FetionCancelListener
  implements DialogInterface.OnClickListener
{
  private FetionPreference owner;

  FetionCancelListener(FetionPreference owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
  }
}
