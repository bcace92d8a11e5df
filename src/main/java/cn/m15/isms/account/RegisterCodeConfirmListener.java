package cn.m15.isms.account;

import android.content.DialogInterface;
import android.os.Message;
import android.widget.EditText;

final class RegisterCodeConfirmListener
  implements DialogInterface.OnClickListener
{
  private final EditText input;
  private RegisterOptionListener owner;
  
  RegisterCodeConfirmListener(RegisterOptionListener paramRegisterOptionListener, EditText paramEditText)
  {
    this.owner = paramRegisterOptionListener;
    this.input = paramEditText;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    if (this.input.getText().toString().equals(this.owner.owner.checkRandom))
    {
      this.owner.owner.phone = this.owner.owner.checkPhone;
      this.owner.owner.password = this.owner.owner.checkPassword;
      Message localMessage = new Message();
      localMessage.what = 999;
      localMessage.getData().putBoolean("validity", true);
      this.owner.owner.resultHandler.sendMessage(localMessage);
    }
  }
}
