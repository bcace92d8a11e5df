/*
 * Cancel-button handler of the bind-number dialog; a click runs no code of its own.
 */
package cn.m15.isms.account;

import android.content.DialogInterface;

final class IgnoreClickListener
  implements DialogInterface.OnClickListener
{
  private PhoneBinder owner;
  
  IgnoreClickListener(PhoneBinder binder)
  {
    this.owner = binder;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {}
}
