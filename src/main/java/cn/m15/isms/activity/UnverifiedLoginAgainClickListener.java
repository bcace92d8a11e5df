/*
 * Dialog button listener that calls attemptLogin on the activity held by the login handler,
 * whichever button was pressed.
 */
package cn.m15.isms.activity;

import android.content.DialogInterface;

final class UnverifiedLoginAgainClickListener implements
		DialogInterface.OnClickListener {

	private LoginHandler handler;

	UnverifiedLoginAgainClickListener(LoginHandler loginHandler) {
		this.handler = loginHandler;
	}

	public final void onClick(DialogInterface dialog, int which) {
		handler.activity.attemptLogin();
	}
}
