/*
 * Covers the main settings screen's account items by login state, logout, and the ring choosers
 * for new and failed messages. Login state comes from the session shared preferences, written
 * before the screen is built. shown and click find keys in the screen's preference tree, while tap
 * finds a key's row in the list adapter and clicks that row. Ring choices are checked end to end:
 * the choice made on a ring screen is read back as the sound of the notification
 * MessagingNotification posts. The Music provider, registered under the media authority, gives the
 * song lists exactly one row.
 */
package cn.m15.isms.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import cn.m15.isms.activity.BindPhoneNumberActivity;
import cn.m15.isms.activity.LoginActivity;
import cn.m15.isms.account.SessionManager;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.transaction.MessagingNotification;
import cn.m15.isms.xmpp.IChatManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The settings screens: account items by login state, logout, the ring choosers. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static boolean shown(MainPreference settings, String key) {
		// Looks the key up in the screen's preferenceScreen field; an item that is not present
		// gives null and so false.
		return settings.preferenceScreen.findPreference(key) != null;
	}

	private void click(android.preference.PreferenceActivity screen, String key) {
		PreferenceScreen root = screen.getPreferenceScreen();
		screen.onPreferenceTreeClick(root, root.findPreference(key));
	}

	@Test
	public void loggedOutSettingsOfferLoginAndRegister() {
		MainPreference settings = Robolectric.buildActivity(MainPreference.class).setup().get();
		assertTrue(shown(settings, "user_login"));
		assertTrue(shown(settings, "user_register"));
		assertFalse(shown(settings, "user_logout"));
		assertFalse(shown(settings, "amend_password"));
		assertFalse(shown(settings, "pref_key_bind_phone"));

		click(settings, "user_login");
		Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void logoutEndsTheSavedSessionAndSwapsTheItems() {
		// a session saved by an earlier login, without a bound phone
		context.getSharedPreferences("session", 0).edit().putString("uid", "42").putString("phone", "8613800000001")
				.putString("password", "secret").putBoolean("logged_in", true).commit();
		MainPreference settings = Robolectric.buildActivity(MainPreference.class).setup().get();
		assertTrue(shown(settings, "user_logout"));
		assertTrue(shown(settings, "amend_password"));
		assertTrue("no phone bound: bind is offered", shown(settings, "pref_key_bind_phone"));
		assertFalse(shown(settings, "user_login"));
		click(settings, "pref_key_bind_phone");
		assertEquals(BindPhoneNumberActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		click(settings, "user_logout");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the logout queued by the confirm button before the session, the stored flag,
		// the items and the chat connection are checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(SessionManager.getInstance().isLoggedIn());
		assertFalse(context.getSharedPreferences("session", 0).getBoolean("logged_in", true));
		assertTrue(shown(settings, "user_login"));
		assertFalse(shown(settings, "user_logout"));
		assertFalse(IChatManager.connected);
		assertFalse("the settings stay open", settings.isFinishing());
	}

	/** Taps the row of key in the screen's list. */
	static void tap(android.preference.PreferenceActivity screen, String key) {
		android.widget.ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
		// Matches rows by identity with findPreference(key) and clicks every match; a key with no
		// row clicks nothing.
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == screen.findPreference(key))
				screen.getListView().performItemClick(null, i, i);
	}

	/** The media store's music, which Robolectric lacks: one song. */
	public static class Music extends android.content.ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor takes the caller's projection and one three-value row, so callers must
			// ask for exactly three columns, filled in the row's order.
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { "Song", "song.mp3", "/sdcard/music/song.mp3" });
			return c;
		}

		/**
		 * Members needed to make the provider concrete; insert, delete and update change nothing.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private Uri ringOfANewMessage() {
		// An unread row of type 1 makes blockingUpdateNewMessageIndicator post the new-message
		// notification, whose sound is the ring in effect.
		ContentValues v = new ContentValues();
		v.put("address", "13800000002");
		v.put("body", "hi");
		v.put("type", 1);
		v.put("read", 0);
		context.getContentResolver().insert(MessageContract.CONTENT_URI, v);
		MessagingNotification.blockingUpdateNewMessageIndicator(context, true, false);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(MessagingNotification.NEW_MESSAGE_NOTIFICATION_ID).sound;
	}

	/** The screen that a tap on key's row starts. */
	private static String opens(Class<? extends android.preference.PreferenceActivity> screen, String key) {
		android.preference.PreferenceActivity shown = Robolectric.buildActivity(screen).setup().get();
		// Builds the screen afresh, taps key and returns the started activity's class name; a tap
		// that starts nothing leaves a null intent and throws.
		tap(shown, key);
		return shadowOf(shown).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void ringChoiceIsWhatTheNotificationPlays() {
		// reached through the notification settings
		assertEquals(NotificationPreference.class.getName(), opens(NotifyPreference.class, "default_notify"));
		assertEquals(RingSelectPreference.class.getName(), opens(NotificationPreference.class, "select_ring"));
		assertEquals(SendFailPreference.class.getName(), opens(NotifyPreference.class, "send_failed_setting"));
		assertEquals(SendFailedRingSelectPreference.class.getName(), opens(SendFailPreference.class, "send_failed_ring_setting"));
		Robolectric.setupContentProvider(Music.class, "media");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		RingSelectPreference rings = Robolectric.buildActivity(RingSelectPreference.class).setup().get();
		// a music file, picked in the list of the media store's songs
		tap(rings, "music_llist");
		AlertDialog songs = ShadowAlertDialog.getLatestAlertDialog();
		songs.getListView().performItemClick(null, 0, 0);
		// the list's own dismissal is posted to the dialog window's queue, which Robolectric leaves unrun
		songs.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// ring_type false marks a music file, and the notification's sound must be the file URI of
		// the path in the Music row.
		assertFalse("a music file", prefs.getBoolean("ring_type", true));
		assertEquals(Uri.fromFile(new File("/sdcard/music/song.mp3")), ringOfANewMessage());
		// a new process opening the screen keeps the stored choice
		RingSelectPreference.ringTypeIsSystem = true;
		Robolectric.buildActivity(RingSelectPreference.class).setup();
		assertFalse(prefs.getBoolean("ring_type", true));

		// a system ringtone, from the system's picker
		tap(rings, "system_ring");
		Intent picker = shadowOf(rings).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri ring = Uri.parse("content://media/internal/audio/media/5");
		// receiveResult hands the screen the picker's result as if the system picker returned this
		// URI; the screen then stores ring_type true and uses that URI.
		shadowOf(rings).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ring));
		assertTrue("a system ringtone", prefs.getBoolean("ring_type", false));
		assertEquals(ring, ringOfANewMessage());

		// the send-failed ring is chosen apart, and the failed-message notice plays it
		SendFailedRingSelectPreference failedRings = Robolectric.buildActivity(SendFailedRingSelectPreference.class).setup().get();
		tap(failedRings, "system_failed_ring");
		Uri failedRing = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(failedRings).receiveResult(shadowOf(failedRings).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, failedRing));
		ContentValues v = new ContentValues();
		v.put("address", "13700000004");
		v.put("body", "lost");
		// A type 5 row is what notifySendFailed reports here; its notification's sound must be the
		// failed-message choice, kept apart from the new-message ring.
		v.put("type", 5);
		context.getContentResolver().insert(MessageContract.CONTENT_URI, v);
		MessagingNotification.notifySendFailed(context, true);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(failedRing, shadowOf(nm).getNotification(MessagingNotification.MESSAGE_FAILED_NOTIFICATION_ID).sound);
	}

	@Test
	public void reopenedRingScreensPlayAndNameTheSavedMusic() {
		Robolectric.setupContentProvider(Music.class, "media");
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("ring_type", false)
				.putString("music_llist", "/sdcard/music/song.mp3").putBoolean("fialed_ring_type", false)
				.putString("music_failed_list", "/sdcard/music/song.mp3").commit();
		final java.util.List<DataSource> played = new java.util.ArrayList<>();
		// Records every data source given to a MediaPlayer and returns an empty MediaInfo so
		// playback can be prepared; the last entry is what a tap played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> { played.add(source); return new ShadowMediaPlayer.MediaInfo(); });
		DataSource song = DataSource.toDataSource(context, Uri.parse("/sdcard/music/song.mp3"));
		// a new process: the screens' statics are back at their defaults
		RingSelectPreference.ringTypeIsSystem = SendFailedRingSelectPreference.ringTypeIsSystem = true;
		RingSelectPreference.ringUri = SendFailedRingSelectPreference.ringUri = "content://settings/system/notification_sound";
		RingSelectPreference.ringName = SendFailedRingSelectPreference.ringName = null;

		// Built after the reset, the screen must rebuild its ring from ring_type false and
		// music_llist: tapping current_ring plays the song path, and the summary shows the Song
		// title from the Music row.
		RingSelectPreference rings = Robolectric.buildActivity(RingSelectPreference.class).setup().get();
		tap(rings, "current_ring");
		assertEquals(song, played.get(played.size() - 1));
		assertEquals("Song", rings.findPreference("current_ring").getSummary());
		SendFailedRingSelectPreference failedRings = Robolectric.buildActivity(SendFailedRingSelectPreference.class).setup().get();
		// The failed-ring screen reads its own keys, fialed_ring_type and music_failed_list, and
		// must reach the same song and title.
		tap(failedRings, "current_fail_ring");
		assertEquals(song, played.get(played.size() - 1));
		assertEquals("Song", failedRings.findPreference("current_fail_ring").getSummary());
	}
}
