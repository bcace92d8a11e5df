/*
 * Posted as a Runnable, it sets the activity's sync button background to the sync animation
 * resource, keeps the resulting drawable in the activity's animation field and starts it.
 */
package cn.m15.isms.activity;

import android.graphics.drawable.AnimationDrawable;

import cn.m15.isms.R;

final class SyncAnimationStarter implements Runnable {

	private ConversationActivity activity;

	SyncAnimationStarter(ConversationActivity activity) {
		this.activity = activity;
	}

	public final void run() {

		activity.syncButton.setBackgroundResource(R.anim.is_sync_animation);
		activity.animation = (AnimationDrawable) activity.syncButton
				.getBackground();
		activity.animation.start();

	}
}
