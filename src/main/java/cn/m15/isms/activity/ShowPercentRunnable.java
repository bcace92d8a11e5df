/*
 * Makes the task item's progress text visible and shows the percent captured at construction, so
 * 42 displays as 42%.
 */
package cn.m15.isms.activity;

import android.view.View;

final class ShowPercentRunnable implements Runnable {
	private final int percent;
	private MessageUpdateTask task;

	ShowPercentRunnable(MessageUpdateTask task, int progress) {
		this.task = task;
		percent = progress;
	}

	public void run() {
		task.item.progressText.setVisibility(View.VISIBLE);
		task.item.progressText.setText((new StringBuilder(String.valueOf(percent)))
				.append("%").toString());
	}
}
