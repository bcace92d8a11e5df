package cn.m15.isms.activity;

import android.content.DialogInterface;

final class LoginDismissListener implements DialogInterface.OnCancelListener {

	private LoginActivity activity;

	LoginDismissListener(LoginActivity activity) {
		this.activity = activity;
	}

	public final void onCancel(final DialogInterface dialog) {
		if (activity.loginThread != null) {
			activity.loginThread.interrupt();
			activity.finish();
		}
	}
}
