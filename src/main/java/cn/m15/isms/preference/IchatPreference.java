/*
 * Settings screen that copies the send_ichat checkbox into the static IChatManager.sendIchat flag.
 * The copy happens only when the box changes, not when the screen opens.
 */
package cn.m15.isms.preference;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import cn.m15.isms.R;
import cn.m15.isms.xmpp.IChatManager;

public class IchatPreference extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	private CheckBoxPreference ichatCheckbox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.xmpp); 
		ListView listView = getListView();
		listView.setDivider(getResources().getDrawable(R.drawable.preference_divider_bg));
		listView.setCacheColorHint(Color.TRANSPARENT);
		
		ichatCheckbox = (CheckBoxPreference) findPreference("send_ichat");
		ichatCheckbox.setOnPreferenceChangeListener(this);
	}
	
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		  if (preference.getKey().equals("send_ichat")) {
				IChatManager.sendIchat = (Boolean) newValue;
		  }
		return true;
	}
}
