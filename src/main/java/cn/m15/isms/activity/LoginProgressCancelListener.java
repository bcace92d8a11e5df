/*
 * Cancelling the login progress dialog interrupts the login thread and finishes the activity; with
 * no thread yet, nothing happens and the screen stays open.
 */
package cn.m15.isms.activity;

import android.content.DialogInterface;

final class LoginProgressCancelListener implements DialogInterface.OnCancelListener {

	private LoginActivity activity;

	LoginProgressCancelListener(LoginActivity activity) {
		this.activity = activity;
	}

	public final void onCancel(final DialogInterface dialog) {
		if (activity.loginThread != null) {
			activity.loginThread.interrupt();
			activity.finish();
		}
	}
}
