/*
 * Send-mode screen whose two checkboxes exclude each other. Checking one unchecks the other, while
 * unchecking either leaves the other alone, so both may end up off.
 */
package cn.m15.isms.preference;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import cn.m15.isms.R;

public class FetionSendModereference extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	private CheckBoxPreference fetionCheckbox;
	private CheckBoxPreference fetionSmsCheckbox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.fetion_send_mode);

		ListView listView = getListView();
		listView.setDivider(getResources().getDrawable(R.drawable.preference_divider_bg));
		listView.setCacheColorHint(Color.TRANSPARENT);

		fetionCheckbox = (CheckBoxPreference) findPreference("pre_key_send_fetion");
		fetionSmsCheckbox = (CheckBoxPreference) findPreference("pre_key_send_fetion_sms");
		fetionCheckbox.setOnPreferenceChangeListener(this);
		fetionSmsCheckbox.setOnPreferenceChangeListener(this);
	}

	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Checkbox preferences deliver their new state as a Boolean.
		boolean flag = ((Boolean) newValue).booleanValue();
		if (flag) {
			if (preference.getKey().equals("pre_key_send_fetion")) {
				fetionSmsCheckbox.setChecked(false);
			} else if (preference.getKey().equals("pre_key_send_fetion_sms")) {
				fetionCheckbox.setChecked(false);
			}
		}
		// Returning true lets every change, including unchecking, be saved.
		return true;
	}
}
