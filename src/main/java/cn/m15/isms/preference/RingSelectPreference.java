/*
 * Screen for choosing the notification ring, either a system ringtone or a music file on external
 * storage. The choice lives in static fields for type, name and uri that the two change listeners
 * rewrite before calling setType. onCreate must run initResause before it reads prefs or any
 * preference field. It fills the music list from MediaStore. The current-ring entry toggles
 * playback of ringUri on one MediaPlayer.
 */
package cn.m15.isms.preference;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.MediaStore.Audio.Media;
import android.text.TextUtils;
import android.view.KeyEvent;

import cn.m15.isms.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 铃声选择
 */
public class RingSelectPreference extends PreferenceActivity {
	/**
	 * Data paths of the accepted music files, in cursor order; these become the list's entry
	 * values.
	 */
	private ArrayList musicPaths = new ArrayList();
	/**
	 * Maps each data path to its title; package-visible so RingSelectMusicListener can name the
	 * chosen file.
	 */
	HashMap titleByPath = new HashMap();
	private static final String[] projection = { Media.TITLE, Media.DISPLAY_NAME, Media.DATA };
	// 选择铃声的方式 true：系统铃声
	static boolean ringTypeIsSystem = true;
	// 铃声的名字
	static String ringName;
	// 铃声的位置
	static String ringUri = "content://settings/system/notification_sound";
	// 跟随当前铃声
	private Preference currentRingPreference;
	// 系统铃声
	private RingtonePreference systemRingPreference;
	// 音乐列表
	private ListPreference musicListPreference;
	// 播放器
	private MediaPlayer player;
	// 记录铃声类型
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.ring_select_preference);
		this.getListView().setCacheColorHint(Color.TRANSPARENT);
		// 初始化 资源
		initResause();
		// the type and ring chosen earlier, so that opening the screen does not reset them
		ringTypeIsSystem = prefs.getBoolean("ring_type", ringTypeIsSystem);
		// The uri is read from the key of the entry that matches the saved type, and the current
		// static value is the fallback; for example, type false reads music_llist.
		ringUri = prefs.getString(ringTypeIsSystem ? "system_ring" : "music_llist", ringUri);
		// Only rows flagged as music are queried. The columns come back as title, display name and
		// data, matching the getString indexes 0, 1 and 2 below.
		Cursor cursor = getContentResolver().query(Media.EXTERNAL_CONTENT_URI, projection, Media.IS_MUSIC + "=1", null,
				Media.DEFAULT_SORT_ORDER);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String path = cursor.getString(1);
				// The extension test is on the display name and is case-sensitive, so a file named
				// song.MP3 is skipped.
				if (path.endsWith(".mp3") || path.endsWith(".wma") || path.endsWith(".ogg")) {
					String title = cursor.getString(0);
					String data = cursor.getString(2);
					// Rows without a title or a data path are dropped, so every kept path has a
					// title.
					if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(data)) {
						musicPaths.add(data);
						titleByPath.put(data, title);
					}
				}
			}
			cursor.close();
		}
		String[] titles;
		// titles[i] is looked up from paths[i], so entries and entry values line up by index. A
		// path seen twice appears twice, and both copies carry the last title stored.
		String[] paths = (String[]) musicPaths.toArray(new String[0]);
		titles = new String[paths.length];
		for (int i = 0; i < titles.length; i++)
			titles[i] = (String) titleByPath.get(paths[i]);
		musicListPreference.setEntries(titles);
		musicListPreference.setEntryValues(paths);
		// For music the name comes from the scanned titles; it is null when the saved path is not
		// among the files found this time.
		if (!ringTypeIsSystem)
			ringName = (String) titleByPath.get(ringUri);
		// 初始化状态
		setType();
		// 系统铃声设置监听
		systemRingPreference.setOnPreferenceChangeListener(new RingSelectSystemListener(this));
		// 音乐设置监听
		musicListPreference.setOnPreferenceChangeListener(new RingSelectMusicListener(this));
	}

	/**
	 * 初始化 资源
	 */
	public void initResause() {
		player = new MediaPlayer();
		// 跟随手机当前铃声
		currentRingPreference = findPreference("current_ring");
		// 系统铃声
		systemRingPreference = (RingtonePreference) findPreference("system_ring");
		// 音乐列表
		musicListPreference = (ListPreference) findPreference("music_llist");
		// 获取状态管理类
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// 当前铃声
		if (currentRingPreference == preference) {
			playRingtone();
		}
		// 系统铃声
		else if (systemRingPreference == preference) {
			// Opening either picker stops a running preview first.
			if (player.isPlaying()) {
				player.stop();
				player.reset();
			}
		}
		// 音乐列表
		else if (musicListPreference == preference) {
			if (player.isPlaying()) {
				player.stop();
				player.reset();
			}
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * 播放当前铃声
	 */
	public void playRingtone() {
		try {
			// A second tap on the current-ring entry stops playback, so the entry works as a
			// play/stop toggle.
			if (player.isPlaying()) {
				player.stop();
				player.reset();
			} else {
				// reset puts the player back in its idle state, which setDataSource requires.
				player.reset();
				// ringUri starts as the saved ring, else the system notification sound, and is replaced
				// by the change listeners.
				player.setDataSource(this, Uri.parse(ringUri));
				// prepare is synchronous, so the file is loaded on the UI thread before start.
				player.prepare();
				player.start();
			}
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键 停止播放
		if (keyCode == KeyEvent.KEYCODE_BACK && player.isPlaying()) {
			player.stop();
			player.reset();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 设置 铃声类型 以及铃声名字
	 */
	public void setType() {

		// A null or empty name leaves the summary as it was.
		if (ringName != null && !ringName.equals("")) {
			currentRingPreference.setSummary(ringName);
		}
		// 设置是系统铃声
		prefsEditor = prefs.edit();
		// Only the type is written here; onCreate reads the uri back from the picker entries' own
		// keys.
		prefsEditor.putBoolean("ring_type", ringTypeIsSystem);
		prefsEditor.commit();
	}

	@Override
	protected void onDestroy() {
		// the player is made in onCreate and goes with the screen
		player.release();
		super.onDestroy();
	}
}
