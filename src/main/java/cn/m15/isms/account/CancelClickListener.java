/*
 * Negative-button handler for the registration code dialog; its onClick does nothing, so the
 * button only dismisses the dialog as AlertDialog normally does.
 */
package cn.m15.isms.account;

import android.content.DialogInterface;

final class CancelClickListener
  implements DialogInterface.OnClickListener
{
  private RegisterOptionListener owner;
  
  CancelClickListener(RegisterOptionListener optionListener)
  {
    this.owner = optionListener;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {}
}
