package cn.m15.isms.activity;

import android.view.View;

/**
 * A tap on the chooser panel goes back to input mode, where recipients are typed.
 */
final class BackClickListener implements View.OnClickListener {
	private NewMessageActivity activity;

	BackClickListener(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.setMode(0);
	}
}
