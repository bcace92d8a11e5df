/*
 * Button handler that runs no code, so a click does only what the dialog does by default.
 */
package cn.m15.isms.account;

import android.content.DialogInterface;

final class CloseClickListener
  implements DialogInterface.OnClickListener
{
  private BindPhoneOptionListener owner;
  
  CloseClickListener(BindPhoneOptionListener optionListener)
  {
    this.owner = optionListener;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {}
}
