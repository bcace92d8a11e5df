/*
 * Handles item choices from a dialog used in phone binding. Index 0 asks for a code, 1 restarts
 * binding with the binder's bindPhone, and 2 drops the pending bind and opens
 * BindPhoneNumberActivity.
 */
package cn.m15.isms.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.m15.isms.R;
import cn.m15.isms.activity.BindPhoneNumberActivity;

final class BindPhoneOptionListener
  implements DialogInterface.OnClickListener
{
  final PhoneBinder binder;
  
  BindPhoneOptionListener(PhoneBinder binder)
  {
    this.binder = binder;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    switch (which)
    {
    case 0:
      {
        // Index 0 builds a full-width code field and opens a second dialog. OK hands the field to
        // BindCodeConfirmListener, and cancel goes to CloseClickListener.
        EditText codeInput = new EditText(this.binder.context);
        codeInput.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(this.binder.context).setTitle(R.string.input_auth_code).setView(codeInput).setNegativeButton(android.R.string.cancel, new CloseClickListener(this)).setPositiveButton(android.R.string.ok, new BindCodeConfirmListener(this, codeInput)).show();
        break;
      }
    case 1:
      this.binder.startBind(this.binder.bindPhone);
      break;
    case 2:
      {
        // An exception from dismiss is only printed, so the stored keys are still cleared and the
        // activity still opens.
        if ((this.binder.waitDialog != null) && (this.binder.waitDialog.isShowing()))
        {
          try
          {
            this.binder.waitDialog.dismiss();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
        SharedPreferences.Editor editor = this.binder.preferences.edit();
        editor.remove("check_bind_phone");
        editor.remove("check_bind_random");
        // commit writes synchronously, so both check keys are gone before BindPhoneNumberActivity
        // starts.
        editor.commit();
        Intent intent = new Intent(this.binder.context, BindPhoneNumberActivity.class);
        this.binder.context.startActivity(intent);
        break;
      }
    default:
      break;
    }
  }
}
