/*
 * Hides the contact search panel on a fling downward faster than 1000 pixels per second. Slower or
 * upward flings leave the panel shown. Returns the superclass result, so the event is not
 * consumed.
 */
package cn.m15.isms.activity;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
    private SearchContactsActivity activity;

    FlingGestureListener(SearchContactsActivity searchActivity) {
        activity = searchActivity;
    }

    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (velocityY > 1000.0f) {
            activity.setSearchPanelVisible(false);
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }
}
