/*
 * Dialog button listener that calls retry on the phone binder of the login handler's activity,
 * whichever button was pressed.
 */
package cn.m15.isms.activity;

import android.content.DialogInterface;

final class UnverifiedRetryClickListener implements
		DialogInterface.OnClickListener {

	private LoginHandler handler;

	UnverifiedRetryClickListener(LoginHandler loginHandler) {
		this.handler = loginHandler;
	}

	public final void onClick(DialogInterface dialog, int which) {
		handler.activity.phoneBinder.retry();
	}
}
