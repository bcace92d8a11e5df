/*
 * Notification settings hub loaded from the notify_preference XML. It finds its entries by key and
 * sends taps on the default-notify entry to NotificationPreference and taps on the send-failure
 * entry to SendFailPreference. Every tap then goes on to the default handling.
 */
package cn.m15.isms.preference;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import cn.m15.isms.R;

/**
 * @info 通知设置
 * 
 */
public class NotifyPreference extends PreferenceActivity {
	/** 开关 */
	private CheckBoxPreference notificationSwitch;
	/** 默认通知 */
	private IsmsRingtonePreference defaultNotifyPreference;
	/** 发送失败提示 */
	private IsmsRingtonePreference sendFailedPreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.notify_preference);
		getListView().setDivider(getResources().getDrawable(R.drawable.pane_latitude_line));
		getListView().setCacheColorHint(Color.TRANSPARENT);

		// 开关
		notificationSwitch = (CheckBoxPreference) findPreference("notification_switch");
		// 默认通知
		defaultNotifyPreference = (IsmsRingtonePreference) findPreference("default_notify");
		// 发送失败提示
		sendFailedPreference = (IsmsRingtonePreference) findPreference("send_failed_setting");
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Matching is by object identity with the entries found in onCreate, so if an XML key
		// differs the lookup gives null and that branch never fires.
		if (preference == defaultNotifyPreference) {
			startActivity(new Intent(this, NotificationPreference.class));
		} else if (preference == sendFailedPreference) {
			startActivity(new Intent(this, SendFailPreference.class));
		}
		// Taps on any other entry, the switch among them, get only the base class handling.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
