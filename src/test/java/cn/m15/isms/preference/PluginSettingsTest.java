/*
 * Tests the plug-in settings screens, the FetionPreference account screen, its send-mode
 * checkboxes and the private-message password dialog. Screens are built with Robolectric and
 * driven either by click, which passes a key to onPreferenceTreeClick, or by list item clicks;
 * next reads the activity a click started. App settings are read back from the SettingsContract
 * row with setting, and the password from its shared preferences file. SlowTypes replaces the
 * app's provider so that plug-in type reads crawl, letting one test ask PlusManager for a send
 * action while its load is still running.
 */
package cn.m15.isms.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.EditText;

import cn.m15.isms.R;
import cn.m15.isms.activity.PlusStoreListActivity;
import cn.m15.isms.provider.IsmsProvider;
import cn.m15.isms.provider.PlusTypeContract;
import cn.m15.isms.provider.SettingsContract;
import cn.m15.isms.util.PlusManager;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Plug-in settings, the Fetion account screen and the private-message password. */
@RunWith(RobolectricTestRunner.class)
public class PluginSettingsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static void click(PreferenceActivity screen, String key) {
		PreferenceScreen root = screen.getPreferenceScreen();
		screen.onPreferenceTreeClick(root, root.findPreference(key));
	}

	/**
	 * Reads one int column from the first row of the settings store.
	 */
	private int setting(String column) {
		Cursor c = context.getContentResolver().query(SettingsContract.CONTENT_URI, new String[] { column }, null,
				null, null);
		try {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	/** The app's store, whose plug-in types are read slowly, row by row, as from a busy disk. */
	public static class SlowTypes extends IsmsProvider {
		/**
		 * Counted down on the first moveToNext, so the test knows reading of the plug-in types has
		 * begun.
		 */
		static final CountDownLatch reading = new CountDownLatch(1);

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			Cursor c = super.query(uri, projection, selection, args, order);
			// Only queries on the plug-in type URI are wrapped; any other query gets the real
			// cursor as it is. Each row step then sleeps one second.
			return !PlusTypeContract.CONTENT_URI.equals(uri) ? c : new CursorWrapper(c) {
				@Override
				public boolean moveToNext() {
					reading.countDown();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
					return super.moveToNext();
				}
			};
		}
	}

	@Test
	public void fetionsSendActionIsNamedWhileThePluginTypesLoad() throws Exception {
		ContentValues fetion = new ContentValues();
		fetion.put("plus_type", 4);
		fetion.put("plus_name", "fetion");
		fetion.put("intent_send_message", "cn.m15.maplefetion.SEND");
		context.getContentResolver().insert(PlusTypeContract.CONTENT_URI, fetion);
		// The row is inserted first; registering SlowTypes afterwards makes PlusManager's read of
		// the types slow.
		Robolectric.setupContentProvider(SlowTypes.class, "cn.m15.isms.provider");
		PlusManager.init(context);
		// Blocks until reading has begun, so getSendAction is asked while rows are still being
		// stepped through and must still give the stored action for type 4.
		SlowTypes.reading.await();
		assertEquals("cn.m15.maplefetion.SEND", PlusManager.getInstance().getSendAction(4));
	}

	private static Intent next(PreferenceActivity screen) {
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void pluginSettingsLeadToTheStoreOrToFetion() {
		PlusPreference plus = Robolectric.buildActivity(PlusPreference.class).setup().get();
		assertNull(plus.findPreference("fetion_setting"));
		click(plus, "pref_key_more_plus");
		assertEquals(PlusStoreListActivity.class.getName(), next(plus).getComponent().getClassName());

		// Installing a package named cn.m15.maplefetion and rebuilding the screen swaps the
		// more-plug-ins entry for fetion_setting.
		PackageInfo fetion = new PackageInfo();
		fetion.packageName = "cn.m15.maplefetion";
		shadowOf(context.getPackageManager()).installPackage(fetion);
		plus = Robolectric.buildActivity(PlusPreference.class).setup().get();
		assertNull(plus.findPreference("pref_key_more_plus"));
		click(plus, "fetion_setting");
		assertEquals(FetionPreference.class.getName(), next(plus).getComponent().getClassName());
	}

	@Test
	public void fetionLogoutAndBackWriteTheAppSettings() {
		ContentValues loggedIn = new ContentValues();
		loggedIn.put("key_logout", 1);
		// key_logout 1 in the settings row makes the screen show the logout title and the
		// update-buddy entry.
		context.getContentResolver().update(SettingsContract.CONTENT_URI, loggedIn, null, null);
		FetionPreference fetion = Robolectric.buildActivity(FetionPreference.class).setup().get();
		assertEquals(context.getString(R.string.fetion_logout), fetion.accountPreference.getTitle().toString());
		assertNotNull(fetion.findPreference("pre_key_update_buddy"));

		click(fetion, "pre_key_fetion_account");
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work queued by the positive button before the store, the broadcast and
		// the screen are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, setting("key_logout"));
		assertEquals("intent.fetion.logout", shadowOf(RuntimeEnvironment.getApplication())
				.getBroadcastIntents().get(0).getAction());
		assertNull(fetion.findPreference("pre_key_update_buddy"));

		// These values go to the default shared preferences; onBackPressed copies them into the
		// settings row, the strings "1" and "30" arriving as ints.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pre_key_list_send_mode", "1")
				.putString("pre_key_list_logout_time", "30").putBoolean("pre_key_manual_Logout", true).commit();
		fetion.onBackPressed();
		assertEquals(1, setting("send_msg_mode"));
		assertEquals(30, setting("auto_logout"));
		assertEquals("stored inverted: manual logout on is 0", 0, setting("manual_logout"));
	}

	@Test
	public void fetionLoginStartsThePluginAndSendModesExcludeEachOther() {
		FetionPreference fetion = Robolectric.buildActivity(FetionPreference.class).setup().get();
		click(fetion, "pre_key_fetion_account");
		Intent login = next(fetion);
		assertEquals("cn.m15.maplefetionactivity.MapleFetionMainActivity", login.getAction());
		// The default -1 makes a missing fetion_login_key extra fail instead of passing as 0.
		assertEquals(0, login.getIntExtra("fetion_login_key", -1));
		click(fetion, "pre_key_send_mode");
		assertEquals(FetionSendModereference.class.getName(), next(fetion).getComponent().getClassName());

		FetionSendModereference modes = Robolectric.buildActivity(FetionSendModereference.class).setup().get();
		CheckBoxPreference viaFetion = (CheckBoxPreference) modes.findPreference("pre_key_send_fetion");
		CheckBoxPreference viaSms = (CheckBoxPreference) modes.findPreference("pre_key_send_fetion_sms");
		android.widget.ListAdapter rows = modes.getPreferenceScreen().getRootAdapter();
		// Position 1 is the SMS mode row, as the adapter check below confirms; tapping position 0
		// afterwards must turn that mode on and the SMS one off.
		modes.getListView().performItemClick(null, 1, 1);
		assertEquals(rows.getItem(1), viaSms);
		assertTrue(viaSms.isChecked());
		modes.getListView().performItemClick(null, 0, 0);
		assertTrue(viaFetion.isChecked());
		assertFalse("the other mode is switched off", viaSms.isChecked());
	}

	@Test
	public void privatePasswordIsSetThenChangedOnlyWithTheOldOne() {
		// reached from the display settings
		UiPreference ui = Robolectric.buildActivity(UiPreference.class).setup().get();
		assertEquals(SecurityPreference.class.getName(),
				ui.findPreference("pref_key_security").getIntent().getComponent().getClassName());
		SecurityPreference security = Robolectric.buildActivity(SecurityPreference.class).setup().get();
		// onPreferenceClick is called directly; with no password stored yet, the dialog is filled
		// with only the new password, twice.
		security.onPreferenceClick(security.findPreference("change_private_message_password"));
		AlertDialog set = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) set.findViewById(R.id.change_private_message_new_password)).setText("1234");
		((EditText) set.findViewById(R.id.change_private_message_new_again_password)).setText("1234");
		set.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the conversation list reads the same key
		assertEquals("1234", context.getSharedPreferences("cn.m15.isms.prefs_name", 0)
				.getString("PrivateMessagePassword", "no_password"));

		security.onPreferenceClick(security.findPreference("change_private_message_password"));
		AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) change.findViewById(R.id.change_private_message_old_password)).setText("9999");
		((EditText) change.findViewById(R.id.change_private_message_new_password)).setText("5678");
		((EditText) change.findViewById(R.id.change_private_message_new_again_password)).setText("5678");
		// The old password given is 9999, not the stored 1234, so this press must leave the stored
		// password as it was.
		change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("a wrong old password changes nothing", "1234", context
				.getSharedPreferences("cn.m15.isms.prefs_name", 0).getString("PrivateMessagePassword", ""));
	}
}
