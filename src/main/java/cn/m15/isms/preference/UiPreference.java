/*
 * Display settings screen loaded from the ui_preference XML with the shared divider and
 * transparent cache hint. It sets no click handling of its own, and its click callback returns
 * false for every click.
 */
package cn.m15.isms.preference;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import cn.m15.isms.R;

public class UiPreference extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.ui_preference);
		this.getListView().setDivider(getResources().getDrawable(R.drawable.pane_latitude_line));
		this.getListView().setCacheColorHint(Color.TRANSPARENT);

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// False reports the click as not handled.
		return false;
	}
}
