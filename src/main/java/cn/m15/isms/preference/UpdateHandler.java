/*
 * Handler that turns update results into toasts on the owning screen. A message with what 1 shows
 * the cancelled text, and what 2 shows the error text mapped from arg1. Any other what value shows
 * nothing.
 */
package cn.m15.isms.preference;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.m15.isms.R;
import cn.m15.isms.account.ErrorMessages;

final class UpdateHandler
  extends Handler
{
  private UpdatePreference owner;

  UpdateHandler(UpdatePreference owner)
  {
    this.owner = owner;
  }

  @Override
  public final void handleMessage(Message msg)
  {
    switch (msg.what)
    {
    default:
      return;
    case 1:
      Toast.makeText(this.owner, R.string.version_updata_canle, Toast.LENGTH_LONG).show();
      return;
    // Case 2 leaves the switch instead of returning, so it reaches the error toast below.
    case 2:
    }
    Toast.makeText(this.owner, ErrorMessages.getErrorMessageId(msg.arg1), Toast.LENGTH_LONG).show();
  }
}
