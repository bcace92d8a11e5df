package cn.m15.isms.account;

import android.content.DialogInterface;

final class ClearSavedValueListener
  implements DialogInterface.OnClickListener
{
  private PhoneBinder owner;
  
  ClearSavedValueListener(PhoneBinder paramPhoneBinder)
  {
    this.owner = paramPhoneBinder;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    this.owner.preferences.edit().remove(this.owner.verifyKeyName).commit();
  }
}
