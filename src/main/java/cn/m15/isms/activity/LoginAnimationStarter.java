package cn.m15.isms.activity;

import android.graphics.drawable.AnimationDrawable;

/**
 * Starts the sync button's frame animation. It is a Runnable, so it runs on whatever thread it is
 * posted to.
 */
final class LoginAnimationStarter implements Runnable {
	private ConversationActivity activity;
	LoginAnimationStarter(ConversationActivity activity) {
		this.activity = activity;
	}

	public final void run() {
		activity.syncButton
				.setBackgroundResource(2130968577);
		// The cast needs the background just set to be an AnimationDrawable; otherwise it throws
		// ClassCastException.
		activity.animation = (AnimationDrawable) activity.syncButton
				.getBackground();
		activity.animation.start();
	}
}
