/*
 * Starts a ConversationActivity with auto-update switched on and waits until the activity it
 * launches is UpdateActivity. It then builds that screen from the captured intent and taps
 * download. setUp publishes a fresh server and clears static state before each test; tearDown
 * stops the server.
 */
package cn.m15.isms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.m15.isms.R;
import cn.m15.isms.util.ApiConfig;

import example.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The update check at start, the update screen and its download, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	private ApiServer api;

	@Before
	public void setUp() throws Exception {
		api = ApiServer.start().publish();
		ApiConfig.init();
		// The field is static, so a value left by an earlier test in the same JVM would carry over
		// unless it is cleared here.
		UpdateNotifier.downloadUrl = null;
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void aNewVersionOpensTheUpdateScreenAndAFailedDownloadIsReported() {
		ListSupport.seedHost(false);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ListSupport.context());
		// commit() writes synchronously, so the flag is stored before the activity is built below.
		prefs.edit().putBoolean("pref_key_auto_updata", true).commit();
		api.latestVersion = "9.9";
		// The log uses CRLF breaks while the extra is expected with bare "\n", so the check also
		// proves the line endings are normalised.
		api.latestLog = "New look\r\nFaster start";
		// The path names no file on the server, so the download fails and the fail toast follows.
		api.latestUrl = api.filesUrl() + "/m/missing";
		Robolectric.buildActivity(ConversationActivity.class).setup();

		final Intent[] update = new Intent[1];
		// getNextStartedActivity pops one intent per call, so the loop skips other started
		// activities until an UpdateActivity intent appears. The one-slot array carries the intent
		// out of the lambda.
		ListSupport.waitFor(() -> (update[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& update[0].getComponent().getClassName().equals(UpdateActivity.class.getName()));
		assertEquals("New look\nFaster start", update[0].getStringExtra("log"));
		assertEquals("9.9", prefs.getString("version", null));
		// Only presence is checked, since the stored value is not fixed by the test.
		assertNotNull(prefs.getString("update_week", null));

		final UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, update[0]).setup().get();
		screen.findViewById(R.id.update_button).performClick();
		NotificationManager nm = screen.getSystemService(NotificationManager.class);
		assertNotNull(shadowOf(nm).getNotification(1001));
		// The screen finishes while the download carries on, which is why the toast is awaited
		// rather than checked at once.
		assertTrue(screen.isFinishing());
		ListSupport.waitFor(() -> screen.getString(R.string.update_download_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(nm).getNotification(1001));
		// The default is true, so a false reading proves the flag was written false rather than
		// left unset.
		assertFalse(prefs.getBoolean("have_down_new", true));
	}
}
