/*
 * Ringtone preference whose click handler is empty, so tapping it never opens the ringtone picker;
 * the constructors only forward to the base class.
 */
package cn.m15.isms.preference;

import android.content.Context;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

public class IsmsRingtonePreference extends RingtonePreference {

	public IsmsRingtonePreference(Context context, AttributeSet attrs,
								  int defStyle) {
		super(context, attrs, defStyle);
	}

	public IsmsRingtonePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IsmsRingtonePreference(Context context) {
		super(context);
	}

	@Override
	protected void onClick() {
	}
}
