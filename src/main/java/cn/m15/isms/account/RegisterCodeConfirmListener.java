/*
 * Confirms the registration code typed into a dialog. When it equals the binder's checkRandom, the
 * pending checkPhone and checkPassword become the binder's phone and password, and message 999
 * with validity true goes to registerHandler.
 */
package cn.m15.isms.account;

import android.content.DialogInterface;
import android.os.Message;
import android.widget.EditText;

final class RegisterCodeConfirmListener
  implements DialogInterface.OnClickListener
{
  private final EditText input;
  private RegisterOptionListener optionListener;
  
  RegisterCodeConfirmListener(RegisterOptionListener optionListener, EditText input)
  {
    this.optionListener = optionListener;
    this.input = input;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // A wrong code does nothing: no message is sent and no field changes.
    if (this.input.getText().toString().equals(this.optionListener.binder.checkRandom))
    {
      this.optionListener.binder.phone = this.optionListener.binder.checkPhone;
      this.optionListener.binder.password = this.optionListener.binder.checkPassword;
      Message message = new Message();
      message.what = 999;
      message.getData().putBoolean("validity", true);
      this.optionListener.binder.registerHandler.sendMessage(message);
    }
  }
}
