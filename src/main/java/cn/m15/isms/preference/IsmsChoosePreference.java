/*
 * A CheckBox subclass that adds no behaviour of its own: its three constructors pass straight to
 * CheckBox's, and onDraw only defers to the standard drawing.
 */
package cn.m15.isms.preference;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class IsmsChoosePreference extends CheckBox{
	public IsmsChoosePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public IsmsChoosePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IsmsChoosePreference(Context context) {
		super(context);
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}
