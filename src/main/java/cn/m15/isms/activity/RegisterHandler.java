/*
 * Reacts to registration messages. Message 31 hides the progress dialog and closes the screen with
 * result 1. Message 13 shows the error for the code in arg1 and re-enables the register button.
 * Message 12 starts registration with the activity's mobile and confirmPassword through the phone
 * binder. Other values do nothing.
 */
package cn.m15.isms.activity;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.m15.isms.account.ErrorMessages;

final class RegisterHandler extends Handler {
	private RegisterActivity activity;
	RegisterHandler(RegisterActivity activity) {
		this.activity = activity;
	}

	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
			case 31:
				activity.registerButton.setEnabled(true);
				activity.setResult(1);
				if (activity.phoneBinder.progressDialog != null
						&& activity.phoneBinder.progressDialog.isShowing()) {
					activity.phoneBinder.progressDialog
							.dismiss();
				}
				activity.finish();
				break;
			case 13:
				Toast.makeText(activity,
						ErrorMessages.getErrorMessageId(msg.arg1),
						Toast.LENGTH_LONG).show();
				activity.registerButton.setEnabled(true);
				break;
			case 12:
				activity.phoneBinder
						.register(activity.mobile,
								activity.confirmPassword);
				break;
		}
	}
}
