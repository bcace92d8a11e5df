/*
 * Fetion account settings screen. onResume reads key_logout from the settings provider into
 * loginState. That value decides whether the account entry offers login or logout and whether the
 * update-buddy entry is shown. Clicks then use loginState to launch an external login activity by
 * action string, open the send-mode screen, or show the logout dialog. On back, the send mode,
 * auto-logout time and manual-logout flag are copied from the default shared preferences into the
 * settings provider.
 */
package cn.m15.isms.preference;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import cn.m15.isms.R;
import cn.m15.isms.provider.ProviderHelper;
import cn.m15.isms.provider.SettingsContract;

public class FetionPreference extends PreferenceActivity {
	Preference accountPreference;
	Preference updateBuddyPreference;
	PreferenceCategory accountCategory;
	private ListView listView = null;
	/**
	 * 0 means logged out; any other value read from key_logout counts as logged in.
	 */
	int loginState = 0;// 未登陆
	private PreferenceActivity prefActivity = null;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefActivity = this;
		addPreferencesFromResource(R.xml.fetion_preference);

		listView = getListView();
		listView.setDivider(getResources().getDrawable(R.drawable.preference_divider_bg));
		listView.setCacheColorHint(Color.TRANSPARENT);

		accountPreference 		 = findPreference("pre_key_fetion_account");
		updateBuddyPreference 	 = findPreference("pre_key_update_buddy");
		accountCategory		     = (PreferenceCategory) findPreference("screen_key_fetion_account");
	}
	@Override
	protected void onResume () {
		super.onResume();

		// 删除更新好友列表项
		accountCategory.removePreference(updateBuddyPreference);

		loginState = 0;


		Cursor cursor = getContentResolver().query(
				SettingsContract.CONTENT_URI, new String[] {
					"key_logout"},
					null, null, null);

		// Only the first column of the first row is read; a null cursor or an empty result leaves
		// loginState at 0.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				loginState = cursor.getInt(0);
			}
			cursor.close();
		}


		if (loginState == 0) {// 未登陆
			accountPreference.setTitle(R.string.fetion_login);
		} else {// 已登陆
			accountPreference.setTitle(R.string.fetion_logout);
			accountCategory.addPreference(updateBuddyPreference);
		}
	}
	@Override	
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		String key = preference.getKey();

		if (key.equals("pre_key_fetion_account")) {
			if (loginState == 0){// 调用飞信登录界面
				// The key is passed as the fetion_login_key extra: 0 asks for login, 1 for a
				// buddy-list update.
				this.launchFetionLogin(0);
			} else {
				showExitDialog();
			}
		} else if (key.equals("pre_key_send_mode")) {
			Intent t = new Intent(this, FetionSendModereference.class);
			this.startActivity(t);
		} else if (key.equals("pre_key_update_buddy")) { 
			this.launchFetionLogin(1);
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	private void launchFetionLogin(int fetionLoginKey) {
		try {
			Intent i = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("fetion_login_key", fetionLoginKey);
			i.putExtras(bundle);
			i.setAction("cn.m15.maplefetionactivity.MapleFetionMainActivity");
			// Any failure to start the activity, such as no app handling the action, is swallowed
			// and the click does nothing.
			this.startActivity(i);
		} catch (Exception e) {

		}
	}

	static void clearLoginState(FetionPreference owner) {
		// Resets the state from outside the instance; the titles are only updated on the next
		// onResume.
		owner.loginState = 0;
	}

	public void showExitDialog() {
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.fetion_icon)
		.setTitle(R.string.fetion_cancel_login)
		.setPositiveButton(R.string.cancel,new FetionLogoutListener(this))
		.setNegativeButton(R.string.thinkagain,new FetionCancelListener(this))
		.show();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// List preferences store their values as strings, hence the parsing; the defaults are "0"
		// for send mode and 20 for logout time.
		int sendType = Integer.parseInt(sp.getString("pre_key_list_send_mode", "0"));
		int listTime = Integer.parseInt(sp.getString("pre_key_list_logout_time", "20"));
		// The flag is inverted: a checked box stores 0, an unchecked one stores 1.
		int manualLogout = sp.getBoolean("pre_key_manual_Logout", false)?0:1;
		
		ContentResolver contentResolver = this.getContentResolver();
		ContentValues cv = new ContentValues();
		cv.put("send_msg_mode", sendType);
		cv.put("manual_logout",manualLogout);
		cv.put("auto_logout",listTime);
		// The write still runs after super.onBackPressed has asked the activity to finish.
		ProviderHelper.update(this,contentResolver,SettingsContract.CONTENT_URI, cv, null, null);
	}
}
