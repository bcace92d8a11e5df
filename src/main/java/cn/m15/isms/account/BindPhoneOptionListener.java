package cn.m15.isms.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.m15.isms.activity.BindPhoneNumberActivity;

final class BindPhoneOptionListener
  implements DialogInterface.OnClickListener
{
  final PhoneBinder owner;
  
  BindPhoneOptionListener(PhoneBinder paramPhoneBinder)
  {
    this.owner = paramPhoneBinder;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    switch (paramInt)
    {
    case 0:
      {
        EditText localEditText = new EditText(this.owner.context);
        localEditText.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        new AlertDialog.Builder(this.owner.context).setTitle(2131165500).setView(localEditText).setNegativeButton(android.R.string.cancel, new CloseClickListener(this)).setPositiveButton(android.R.string.ok, new BindCodeConfirmListener(this, localEditText)).show();
        break;
      }
    case 1:
      this.owner.startBind(this.owner.bindPhone);
      break;
    case 2:
      {
        if ((this.owner.waitDialog != null) && (this.owner.waitDialog.isShowing()))
        {
          try
          {
            this.owner.waitDialog.dismiss();
          }
          catch (Exception localException)
          {
            localException.printStackTrace();
          }
        }
        SharedPreferences.Editor localEditor = this.owner.preferences.edit();
        localEditor.remove("check_bind_phone");
        localEditor.remove("check_bind_random");
        localEditor.commit();
        Intent localIntent = new Intent(this.owner.context, BindPhoneNumberActivity.class);
        this.owner.context.startActivity(localIntent);
        break;
      }
    default:
      break;
    }
  }
}
