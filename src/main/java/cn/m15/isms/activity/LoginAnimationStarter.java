/*
 * Swaps the sync button's background to the logging-in animation, keeps the resulting drawable in
 * activity.animation and starts it.
 */
package cn.m15.isms.activity;

import android.graphics.drawable.AnimationDrawable;

import cn.m15.isms.R;

final class LoginAnimationStarter implements Runnable {
	private ConversationActivity activity;
	LoginAnimationStarter(ConversationActivity activity) {
		this.activity = activity;
	}

	public final void run() {
		activity.syncButton
				.setBackgroundResource(R.anim.ichat_logining);
		activity.animation = (AnimationDrawable) activity.syncButton
				.getBackground();
		activity.animation.start();
	}
}
