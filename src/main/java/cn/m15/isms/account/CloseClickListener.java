package cn.m15.isms.account;

import android.content.DialogInterface;

final class CloseClickListener
  implements DialogInterface.OnClickListener
{
  private BindPhoneOptionListener owner;
  
  CloseClickListener(BindPhoneOptionListener paramBindPhoneOptionListener)
  {
    this.owner = paramBindPhoneOptionListener;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {}
}
