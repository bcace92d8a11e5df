package cn.m15.isms.account;

import android.content.DialogInterface;

final class CancelClickListener
  implements DialogInterface.OnClickListener
{
  private RegisterOptionListener owner;
  
  CancelClickListener(RegisterOptionListener paramRegisterOptionListener)
  {
    this.owner = paramRegisterOptionListener;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {}
}
