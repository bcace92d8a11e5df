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
  final PhoneBinder binder;
  
  BindPhoneOptionListener(PhoneBinder paramPhoneBinder)
  {
    this.binder = paramPhoneBinder;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    switch (paramInt)
    {
    case 0:
      {
        EditText localEditText = new EditText(this.binder.context);
        localEditText.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        new AlertDialog.Builder(this.binder.context).setTitle(2131165500).setView(localEditText).setNegativeButton(android.R.string.cancel, new CloseClickListener(this)).setPositiveButton(android.R.string.ok, new BindCodeConfirmListener(this, localEditText)).show();
        break;
      }
    case 1:
      this.binder.startBind(this.binder.bindPhone);
      break;
    case 2:
      {
        if ((this.binder.waitDialog != null) && (this.binder.waitDialog.isShowing()))
        {
          try
          {
            this.binder.waitDialog.dismiss();
          }
          catch (Exception localException)
          {
            localException.printStackTrace();
          }
        }
        SharedPreferences.Editor localEditor = this.binder.preferences.edit();
        localEditor.remove("check_bind_phone");
        localEditor.remove("check_bind_random");
        localEditor.commit();
        Intent localIntent = new Intent(this.binder.context, BindPhoneNumberActivity.class);
        this.binder.context.startActivity(localIntent);
        break;
      }
    default:
      break;
    }
  }
}
