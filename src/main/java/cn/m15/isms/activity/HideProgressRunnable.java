/*
 * Hides the progress text of the task's item when run; ShowPercentRunnable makes the same view
 * visible again.
 */
package cn.m15.isms.activity;

import android.view.View;

final class HideProgressRunnable implements Runnable {
	private MessageUpdateTask task;

	HideProgressRunnable(MessageUpdateTask task) {
		this.task = task;
	}

	public void run() {
		task.item.progressText.setVisibility(View.GONE);
	}
}
