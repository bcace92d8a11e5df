package cn.m15.isms.account;

import android.content.DialogInterface;
import android.os.Message;
import android.widget.EditText;

/**
 * The bind code typed by hand: when it matches, the bind goes on as if the SMS had arrived.
 */
final class BindCodeConfirmListener
  implements DialogInterface.OnClickListener
{
  private final EditText input;
  private BindPhoneOptionListener optionListener;
  
  BindCodeConfirmListener(BindPhoneOptionListener optionListener, EditText input)
  {
    this.optionListener = optionListener;
    this.input = input;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    if (this.input.getText().toString().equals(this.optionListener.binder.bindRandom))
    {
      this.optionListener.binder.phone = this.optionListener.binder.bindNumber;
      Message message = new Message();
      message.what = 999;
      message.getData().putBoolean("validity", true);
      this.optionListener.binder.bindHandler.sendMessage(message);
    }
  }
}
