package cn.m15.isms.activity;

import android.view.View;

/**
 * Shows progress as a percentage: 42 becomes "42%". The text is made visible each time in case it
 * was hidden.
 */
final class ShowPercentRunnable implements Runnable {
	private final int percent;
	private MessageUpdateTask holder;

	ShowPercentRunnable(MessageUpdateTask holder, int i) {
		this.holder = holder;
		percent = i;
	}

	public void run() {
		holder.item.progressText.setVisibility(View.VISIBLE);
		holder.item.progressText.setText((new StringBuilder(String.valueOf(percent)))
				.append("%").toString());
	}
}
