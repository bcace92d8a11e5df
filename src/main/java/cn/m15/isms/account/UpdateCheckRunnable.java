/*
 * Carries a context, a handler and a text so that UpdateChecker.access$600 can be called with them
 * later, on whatever thread runs it.
 */
package cn.m15.isms.account;

import android.content.Context;
import android.os.Handler;

final class UpdateCheckRunnable implements Runnable {

	private final Context context;
	private final Handler handler;
	private final String text;

	UpdateCheckRunnable(Context context, Handler handler, String text) {
		this.context = context;
		this.handler = handler;
		this.text = text;
	}

	@Override
	public final void run() {
		UpdateChecker.access$600(this.context, this.handler, this.text);
	}

}
