package cn.m15.isms.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import cn.m15.isms.activity.LoginActivity;
import cn.m15.isms.account.SessionManager;
import cn.m15.isms.xmpp.IChatManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screens: account items by login state, logout, the chat switch, the ring choosers. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static boolean shown(MainPreference settings, String key) {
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

		click(settings, "user_logout");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(SessionManager.getInstance().isLoggedIn());
		assertFalse(context.getSharedPreferences("session", 0).getBoolean("logged_in", true));
		assertTrue(shown(settings, "user_login"));
		assertFalse(shown(settings, "user_logout"));
		assertFalse(IChatManager.connected);
		assertFalse("the settings stay open", settings.isFinishing());
	}

	@Test
	public void chatSwitchTakesEffectAtOnce() {
		IchatPreference screen = Robolectric.buildActivity(IchatPreference.class).setup().get();
		android.preference.CheckBoxPreference box = (android.preference.CheckBoxPreference) screen
				.findPreference("send_ichat");
		assertTrue(box.isChecked());
		box.getOnPreferenceChangeListener().onPreferenceChange(box, Boolean.FALSE);
		assertFalse(IChatManager.sendIchat);
		box.getOnPreferenceChangeListener().onPreferenceChange(box, Boolean.TRUE);
		assertTrue(IChatManager.sendIchat);
	}

	@Test
	public void ringChoiceIsStoredForTheNotification() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		RingSelectPreference rings = Robolectric.buildActivity(RingSelectPreference.class).setup().get();
		android.preference.Preference music = rings.findPreference("music_llist");
		music.getOnPreferenceChangeListener().onPreferenceChange(music, "/sdcard/music/song.mp3");
		assertFalse("a music file", prefs.getBoolean("ring_type", true));
		// a new process opening the screen keeps the stored choice
		RingSelectPreference.ringTypeIsSystem = true;
		Robolectric.buildActivity(RingSelectPreference.class).setup();
		assertFalse(prefs.getBoolean("ring_type", true));
		android.preference.Preference system = rings.findPreference("system_ring");
		system.getOnPreferenceChangeListener().onPreferenceChange(system, "content://media/internal/audio/media/5");
		assertTrue("a system ringtone", prefs.getBoolean("ring_type", false));
		assertEquals("content://media/internal/audio/media/5", RingSelectPreference.ringUri);

		SendFailedRingSelectPreference failed = Robolectric.buildActivity(SendFailedRingSelectPreference.class)
				.setup().get();
		android.preference.Preference failedMusic = failed.findPreference("music_failed_list");
		failedMusic.getOnPreferenceChangeListener().onPreferenceChange(failedMusic, "/sdcard/music/beep.ogg");
		assertFalse(prefs.getBoolean("fialed_ring_type", true));
		assertTrue("the message ring keeps its choice", prefs.getBoolean("ring_type", false));
	}
}
