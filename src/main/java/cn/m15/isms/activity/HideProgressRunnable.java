package cn.m15.isms.activity;

import android.view.View;

/**
 * Touches a view, so it must be posted to the UI thread.
 */
final class HideProgressRunnable implements Runnable {
	private MessageUpdateTask holder;

	HideProgressRunnable(MessageUpdateTask holder) {
		this.holder = holder;
	}

	public void run() {
		holder.item.progressText.setVisibility(View.GONE);
	}
}
