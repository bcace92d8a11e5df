/*
 * Cancel-button handler of the password-change form; a click runs no code of its own.
 */
package cn.m15.isms.account;

import android.content.DialogInterface;

final class DismissClickListener
  implements DialogInterface.OnClickListener
{
  private PhoneBinder owner;
  
  DismissClickListener(PhoneBinder binder)
  {
    this.owner = binder;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {}
}
