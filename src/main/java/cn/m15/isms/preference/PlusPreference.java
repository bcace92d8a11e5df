/*
 * Plugin settings screen. On creation it scans the installed packages for the Fetion package name.
 * If found, it adds a Fetion settings entry to fetion_screen and removes the more-plugins entry.
 * Taps on the Fetion entry open FetionPreference, and taps on the more-plugins entry open
 * PlusStoreListActivity.
 */
package cn.m15.isms.preference;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import cn.m15.isms.R;
import cn.m15.isms.activity.PlusStoreListActivity;

import java.util.List;

/**
 * @info：插件设置主界面
 * 
 */
public class PlusPreference extends PreferenceActivity {
	private PreferenceScreen fetionScreen;
	/** 飞信包名*/
	private String fetionPackageName = "cn.m15.maplefetion";
	/** 飞信是否安装*/
	private boolean fetionInstalled;
	/** 跳到插件商店*/
	private Preference morePlusPreference;
	/** 飞信设置*/
	private Preference fetionSettingPreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.plus_preference);
		getListView().setDivider(getResources().getDrawable(R.drawable.pane_latitude_line));
		getListView().setCacheColorHint(Color.TRANSPARENT);

		fetionScreen = (PreferenceScreen) this.findPreference("fetion_screen");
		// 判断是否装有飞信
		List<PackageInfo> pinfos = this.getPackageManager().getInstalledPackages(0);
		// Linear scan over every installed package that stops at the first name match;
		// fetionInstalled stays false when nothing matches.
		for (int i = 0; i < pinfos.size(); i++) {
			if (pinfos.get(i).packageName.equals(fetionPackageName)) {
				fetionInstalled = true;
				break;
			}
		}
		morePlusPreference = findPreference("pref_key_more_plus");
		if (fetionInstalled) {
			// This local shadows the field; the field is filled afterwards by looking the new
			// entry up by its key.
			Preference fetionSettingPreference = new Preference(this);
			fetionSettingPreference.setLayoutResource(R.layout.preference);
			fetionSettingPreference.setKey("fetion_setting");
			fetionSettingPreference.setTitle(R.string.setting_fetion);
			fetionScreen.addPreference(fetionSettingPreference);
			this.fetionSettingPreference = this.findPreference("fetion_setting");
			// With Fetion installed the store entry leaves the screen, so the more-plugins click
			// branch is only reachable when Fetion is absent.
			fetionScreen.removePreference(morePlusPreference);
		}
	}

	@Override
	protected void onResume() {
		onContentChanged();
		super.onResume();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if (preference == fetionSettingPreference) {
			startActivity(new Intent(this, FetionPreference.class));
		} else if (preference == morePlusPreference) {
			Intent intent = new Intent(this, PlusStoreListActivity.class);
			this.startActivity(intent);
		} 
		// Returns false for every entry and skips the base class, so a tap is never reported as
		// consumed here.
		return false;
	}
}
