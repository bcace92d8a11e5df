package cn.m15.isms.account;

import android.content.DialogInterface;
import android.os.Message;
import android.widget.EditText;

final class RegisterCodeConfirmListener
  implements DialogInterface.OnClickListener
{
  private final EditText input;
  private RegisterOptionListener optionListener;
  
  RegisterCodeConfirmListener(RegisterOptionListener paramRegisterOptionListener, EditText paramEditText)
  {
    this.optionListener = paramRegisterOptionListener;
    this.input = paramEditText;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    if (this.input.getText().toString().equals(this.optionListener.binder.checkRandom))
    {
      this.optionListener.binder.phone = this.optionListener.binder.checkPhone;
      this.optionListener.binder.password = this.optionListener.binder.checkPassword;
      Message localMessage = new Message();
      localMessage.what = 999;
      localMessage.getData().putBoolean("validity", true);
      this.optionListener.binder.resultHandler.sendMessage(localMessage);
    }
  }
}
