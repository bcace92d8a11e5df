/*
 * Update-check screen. Tapping the manual-update entry runs UpdateNotifier.checkUpdate(false),
 * unless a download of the known update url is already running, in which case a toast says so.
 * Results come back through an UpdateHandler built with this activity and handed to the checker in
 * onCreate.
 */
package cn.m15.isms.preference;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.m15.isms.R;
import cn.m15.isms.activity.UpdateNotifier;
import cn.m15.isms.download.DownloadManager;

/**
 * 检查更新的Activity
 * 
 * 
 */
public class UpdatePreference extends PreferenceActivity {
	private Preference unauthUpdatePreference;

	private Handler updateHandler = new UpdateHandler(this);

	private UpdateNotifier updateChecker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.update_preference);
		this.getListView().setDivider(getResources().getDrawable(R.drawable.pane_latitude_line));
		this.getListView().setCacheColorHint(Color.TRANSPARENT);
		// The checker gets the application context and the handler, which is the only link back to
		// this screen.
		updateChecker = new UpdateNotifier(this.getApplicationContext(), updateHandler);

		unauthUpdatePreference = findPreference("pref_key_unauto_updata");
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if (preference == unauthUpdatePreference) {
			// With no known download url a check always starts.
			if (!TextUtils.isEmpty(UpdateNotifier.downloadUrl)) {
				int progress = DownloadManager.getInstance().getProgress(UpdateNotifier.downloadUrl);
				// Progress from 0 to 99 counts as downloading. For example, 100 or a negative
				// value starts a new check instead.
				if (progress >= 0 && progress < 100) {
					Toast.makeText(this, getString(R.string.update_is_downloading), Toast.LENGTH_LONG).show();
				} else {
					updateChecker.checkUpdate(false);
				}
			} else {
				updateChecker.checkUpdate(false);
			}
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (updateHandler != null) {
			// Drops the activity's own reference to the handler once the screen is gone.
			updateHandler = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back clears the handler field before the default back handling runs.
			if (updateHandler != null) {
				updateHandler = null;
			}
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
