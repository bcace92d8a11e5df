/*
 * Fills the popup with the current message when a switch animation starts. The arrows show only
 * when there is more than one message, and the counter, sender, body, time, avatar and type icons
 * are updated. With no messages left, it finishes the activity. Nothing happens on repeat or end.
 */
package cn.m15.isms.activity;

import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;

import cn.m15.isms.util.NumberUtils;

final class PopSwitchAnimationListener implements Animation.AnimationListener {
	private PopActivity activity;
	PopSwitchAnimationListener(PopActivity activity) {
		this.activity = activity;
	}

	public final void onAnimationStart(Animation animation) {
		int count = activity.pendingMessages.size();
		// One message shows no arrows; two or more show both.
		if (count > 1) {
			activity.previousButton
					.setVisibility(View.VISIBLE);
			activity.nextButton
					.setVisibility(View.VISIBLE);
		} else {
			activity.previousButton
					.setVisibility(View.GONE);
			activity.nextButton
					.setVisibility(View.GONE);
		}
		if (count <= 0) {
			activity.finish();
		}
		PopItem message = activity.getCurrentMessage();
		// The counter is one-based: currentIndex 1 of 4 messages displays 2/4.
		activity.pageCounter
				.setText((new StringBuilder(String
						.valueOf(activity.currentIndex + 1)))
						.append("/").append(String.valueOf(count))
						.toString());
		activity.nameText.setText(message.name);
		activity.addressText
				.setText(NumberUtils.stripSipUri(message.address));
		// An empty or null body clears the text instead of going through the smiley parser.
		if (TextUtils.isEmpty(message.body)) {
			activity.attachmentText.setText("");
		} else {
			activity.attachmentText
					.setText(activity.smileyParser
							.addSmileys(message.body));
		}
		activity.timeText.setText(message.date);
		activity.avatarLoader
				.loadAvatar(activity.contactBadge,
						message.photoId);
		activity.updateTypeIcons(message);
	}

	public final void onAnimationRepeat(Animation animation) {
	}

	public final void onAnimationEnd(Animation animation) {
	}
}
