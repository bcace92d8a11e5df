/*
 * Dialog button handler that deletes the preference stored under the binder's verifyKeyName with a
 * synchronous commit, whatever button index it receives.
 */
package cn.m15.isms.account;

import android.content.DialogInterface;

final class ClearSavedValueListener
  implements DialogInterface.OnClickListener
{
  private PhoneBinder owner;
  
  ClearSavedValueListener(PhoneBinder binder)
  {
    this.owner = binder;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.owner.preferences.edit().remove(this.owner.verifyKeyName).commit();
  }
}
