/*
 * Touch listener that passes every event to a GestureDetector driven by FlingGestureListener, with
 * long press turned off. It returns the detector's result as its own, which tells the view whether
 * the event was consumed.
 */
package cn.m15.isms.activity;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class SearchTouchListener implements View.OnTouchListener {
    private SearchContactsActivity activity;
    private GestureDetector detector;
    
    SearchTouchListener(SearchContactsActivity activity) {
        this.activity = activity;
        detector = new GestureDetector(new FlingGestureListener(activity));
        detector.setIsLongpressEnabled(false);
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
