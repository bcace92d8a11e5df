/*
 * Handler that, on message 31, re-enables the bind button, dismisses the binder's progress dialog
 * and closes the bind-phone activity; other messages do nothing.
 */
package cn.m15.isms.activity;

import android.os.Handler;
import android.os.Message;

final class BindPhoneHandler extends Handler
{

  BindPhoneHandler(BindPhoneNumberActivity activity)
   {
        super();
            this.activity = activity;
                 }
  private BindPhoneNumberActivity activity;
      public void handleMessage(Message msg)
      {
        super.handleMessage(msg);
        switch (msg.what)
        {
        default:
          return;
        case 31:
          activity.bindButton.setEnabled(true);
          // The null and isShowing checks skip the dismiss when no dialog exists or it is already
          // hidden.
          if ((activity.binder.progressDialog != null) && (activity.binder.progressDialog.isShowing()))
            activity.binder.progressDialog.dismiss();
          this.activity.finish();
          return;
        }
      }
}
