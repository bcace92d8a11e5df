/*
 * Animation listener for moving to another popup message. The previous button hides while the
 * animation runs. When it ends, the header, body, time, avatar and type icons are filled from the
 * current message and a slide-in animation starts.
 */
package cn.m15.isms.activity;

import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;

import cn.m15.isms.util.NumberUtils;

final class PopNextAnimationListener implements Animation.AnimationListener {
	private PopActivity activity;
	PopNextAnimationListener(PopActivity activity) {
		this.activity = activity;
	}

	public final void onAnimationStart(Animation animation) {
		// The button is hidden only when there is more than one message, the same condition that
		// shows it again at the end.
		if (activity.pendingMessages.size() > 1) {
			activity.previousButton
					.setVisibility(View.GONE);
		}
	}

	public final void onAnimationRepeat(Animation animation) {
	}

	public final void onAnimationEnd(Animation animation) {
		int count = activity.pendingMessages.size();
		if (count > 0) {
			PopItem message = activity.getCurrentMessage();
			// The counter is one-based: index 0 of 3 messages shows 1/3.
			activity.pageCounter
					.setText((new StringBuilder(
							String.valueOf(activity.currentIndex + 1)))
							.append("/").append(String.valueOf(count))
							.toString());
			activity.nameText.setText(message.name);
			activity.addressText
					.setText(NumberUtils.stripSipUri(message.address));
			// An empty or null body clears the text instead of going through the smiley parser.
			if (TextUtils.isEmpty(message.body)) {
				activity.attachmentText
						.setText("");
			} else {
				activity.attachmentText
						.setText(activity.smileyParser
								.addSmileys(message.body));
			}
			activity.timeText.setText(message.date);
			activity.viewFlipper
					.startAnimation(PopActivity.slideInFromRight);
			activity.avatarLoader
					.loadAvatar(activity.contactBadge,
							message.photoId);
			activity.updateTypeIcons(message);
			if (count > 1) {
				activity.previousButton
						.setVisibility(View.VISIBLE);
			}
		}
	}
}
