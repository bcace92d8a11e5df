/*
 * Dialog button that sends the user to registration by calling goToRegister on the LoginHandler's
 * activity, whichever button was pressed.
 */
package cn.m15.isms.activity;

import android.content.DialogInterface;

final class LoginRegisterClickListener implements DialogInterface.OnClickListener {

	private LoginHandler handler;

	LoginRegisterClickListener(LoginHandler loginHandler) {
		this.handler = loginHandler;
	}

	public final void onClick(DialogInterface dialog, int which) {
		handler.activity.goToRegister();
	}
}
