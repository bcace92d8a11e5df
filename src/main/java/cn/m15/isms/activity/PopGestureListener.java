/*
 * Turns horizontal flings on the popup into page changes. A leftward fling moves to the next
 * pending message and a rightward fling to the previous one; both wrap around, and the flipper is
 * animated to match. Only onFling can consume events; the other callbacks return false or do
 * nothing.
 */
package cn.m15.isms.activity;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class PopGestureListener implements GestureDetector.OnGestureListener {
	private PopActivity activity;
	PopGestureListener(PopActivity activity) {
		this.activity = activity;
	}

	public final boolean onDown(MotionEvent e) {
		return false;
	}

	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean next = false,
				previous = false;
		// A fling counts when the finger moved more than 70 pixels horizontally at more than 50
		// pixels per second. For example, start x 300 and end x 200 give a distance of 100, which
		// moves to the next message.
		if (e1.getX() - e2.getX() > 70 && Math.abs(velocityX) > 50) {
			int count = activity.pendingMessages.size();
			if (count <= 0) {
				next = false;
				return next;
			}
			// At the last index the position wraps to 0: with 3 messages, index 2 becomes 0.
			if (activity.currentIndex >= count - 1) {
				activity.currentIndex = 0;
			} else {
				activity.currentIndex++;
			}
			activity.viewFlipper.startAnimation(activity
					.getSlideOutLeftAnimation());
			activity.viewFlipper.showNext();
			next = true;
		} else if (e2.getX() - e1.getX() > 70 && Math.abs(velocityX) > 50) {
			int count = activity.pendingMessages.size();
			if (count <= 0) {
				previous = false;
			} else {
				if (activity.currentIndex > 0) {
					activity.currentIndex--;
				} else {
					activity.currentIndex = count - 1;
				}
				activity.viewFlipper.startAnimation(activity
						.getSlideOutRightAnimation());
				activity.viewFlipper.showPrevious();
				previous = true;
			}
		}
		if (next || previous)
			return true;
		else
			return false;
	}

	public final void onLongPress(MotionEvent e) {
	}

	public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public final void onShowPress(MotionEvent e) {
	}

	public final boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
