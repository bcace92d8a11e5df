/*
 * Send-failure settings screen loaded from the send_failed_preference XML. Tapping the
 * send_failed_ring_setting entry opens SendFailedRingSelectPreference, and every tap still reaches
 * the default handling.
 */
package cn.m15.isms.preference;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import cn.m15.isms.R;

/**
 * @info 短信发送失败设置
 * 
 */
public class SendFailPreference extends PreferenceActivity {
	// 发送失败的声音
	private IsmsRingtonePreference sendFailedRingPreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.send_failed_preference);
		sendFailedRingPreference = (IsmsRingtonePreference) findPreference("send_failed_ring_setting");
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Matched by reference to the entry found in onCreate; other taps get nothing extra.
		if (preference == sendFailedRingPreference) {
			startActivity(new Intent(this, SendFailedRingSelectPreference.class));
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
