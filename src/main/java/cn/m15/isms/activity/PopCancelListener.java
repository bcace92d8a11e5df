/*
 * Negative button of a popup dialog: it cancels the dialog and leaves everything else untouched.
 */
package cn.m15.isms.activity;

import android.content.DialogInterface;

final class PopCancelListener implements DialogInterface.OnClickListener {
	private PopActivity activity;
	PopCancelListener(PopActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
