/*
 * Dialog button that retries login by calling attemptLogin on the LoginHandler's activity,
 * whichever button was pressed.
 */
package cn.m15.isms.activity;

import android.content.DialogInterface;

final class LoginAgainClickListener implements DialogInterface.OnClickListener {

	private LoginHandler handler;

	LoginAgainClickListener(LoginHandler loginHandler) {
		this.handler = loginHandler;
	}

	public final void onClick(DialogInterface dialog, int which) {
		handler.activity.attemptLogin();
	}
}
