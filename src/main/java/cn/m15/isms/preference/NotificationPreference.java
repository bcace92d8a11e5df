/*
 * Notification settings screen loaded from the notification_preference XML. Tapping the
 * select_ring entry opens RingSelectPreference, and every tap then goes on to the default
 * handling.
 */
package cn.m15.isms.preference;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import cn.m15.isms.R;

/**
 * @info 通知设置
 *
 */
public class NotificationPreference extends PreferenceActivity {
	/** 选择铃声的preference */
	private Preference selectRingPreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.notification_preference);
		getListView().setDivider(getResources().getDrawable(R.drawable.pane_latitude_line));
		getListView().setCacheColorHint(Color.TRANSPARENT);

		// Kept so onPreferenceTreeClick can match the tapped entry by reference.
		selectRingPreference = findPreference("select_ring");
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Any failure to start the ring picker is caught and dropped, and the method still falls
		// through to the base class.
		if (preference == selectRingPreference) {
			try {
				Intent intent = new Intent(this, RingSelectPreference.class);
				startActivity(intent);
			} catch (Exception e) { }
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
