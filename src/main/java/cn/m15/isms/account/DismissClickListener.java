package cn.m15.isms.account;

import android.content.DialogInterface;

final class DismissClickListener
  implements DialogInterface.OnClickListener
{
  private PhoneBinder owner;
  
  DismissClickListener(PhoneBinder paramPhoneBinder)
  {
    this.owner = paramPhoneBinder;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {}
}
