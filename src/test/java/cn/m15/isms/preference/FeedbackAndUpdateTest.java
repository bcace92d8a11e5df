/*
 * Drives the main settings screen's entries, the feedback form and the update check against an
 * ApiServer started before every test and stopped after it. Preference clicks go through
 * onPreferenceTreeClick, and each started activity or dialog is read back from Robolectric's
 * shadows. Network work finishes off the test thread, so ScreensSupport.waitFor is used before
 * asserting: on a toast, a started activity or a notification. The last test first uploads a file
 * to the server and sets the server's latest-version fields to point at it, so the client's check
 * finds a newer version.
 */
package cn.m15.isms.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.m15.isms.R;
import cn.m15.isms.activity.HelpWebViewActivity;
import cn.m15.isms.activity.ScreensSupport;
import cn.m15.isms.activity.UpdateActivity;
import example.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** The settings' entries, feedback and the manual update check, against the HTTP API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackAndUpdateTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ApiServer api;

	@Before
	public void setUp() throws Exception {
		// A fresh server per test, so its recorded feedback and requests start out empty.
		api = ScreensSupport.startApi();
	}

	@After
	public void tearDown() {
		ScreensSupport.stopApi(api);
	}

	@Test
	public void entriesOpenTheirScreensAboutAndRecommendedLinks() {
		MainPreference settings = Robolectric.buildActivity(MainPreference.class).setup().get();
		PreferenceScreen root = settings.getPreferenceScreen();
		// Each pair holds a preference key and the activity class its click must start;
		// getNextStartedActivity pops one intent per click, so checks follow the clicks one by
		// one.
		Object[][] entries = { { "pref_key_ui", UiPreference.class }, { "pref_key_notify", NotifyPreference.class },
				{ "pref_key_network", IchatPreference.class }, { "pref_key_plus", PlusPreference.class },
				{ "pref_key_examine_updata", UpdatePreference.class }, { "pref_key_help", HelpWebViewActivity.class } };
		for (Object[] entry : entries) {
			settings.onPreferenceTreeClick(root, root.findPreference((String) entry[0]));
			assertEquals(((Class) entry[1]).getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		}
		settings.onPreferenceTreeClick(root, root.findPreference("pref_key_about"));
		// The about entry opens an AlertDialog whose version view must read v1.0.
		assertEquals("v1.0", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.version)).getText().toString());
		settings.onPreferenceTreeClick(root, root.findPreference("pref_key_recommend_url"));
		ListView links = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.main_menu_list);
		// Clicks row 1 of the recommend dialog's list; the VIEW intent it starts carries that
		// row's link.
		links.performItemClick(null, 1, 1);
		Intent browse = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://vendor.example/a/dialer", browse.getDataString());
	}

	@Test
	public void feedbackNeedsATextAndReachesTheServer() throws Exception {
		MainPreference settings = Robolectric.buildActivity(MainPreference.class).setup().get();
		PreferenceScreen root = settings.getPreferenceScreen();
		settings.onPreferenceTreeClick(root, root.findPreference("pref_key_feedback"));
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) form.findViewById(R.id.title_edit)).setText("me@example.org");
		// With only the contact field filled, submitting shows the content-check toast and sends
		// nothing to the server.
		form.findViewById(R.id.submit_button).performClick();
		assertEquals(context.getString(R.string.shares_feed_send_content_check), ShadowToast.getTextOfLatestToast());
		assertTrue(api.feedback.isEmpty());

		((EditText) form.findViewById(R.id.context_edit)).setText("The pop-up is great");
		form.findViewById(R.id.submit_button).performClick();
		final String sent = context.getString(R.string.shares_feed_send_OK);
		// The send completes in the background, so the OK toast is awaited before api.feedback is
		// read.
		ScreensSupport.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(sent, ShadowToast.getTextOfLatestToast());
		assertEquals(1, api.feedback.size());
		assertEquals("The pop-up is great", api.feedback.get(0).optString("content"));
		assertEquals("me@example.org", api.feedback.get(0).optString("contact"));
	}

	@Test
	public void manualUpdateCheckAsksTheServer() throws Exception {
		UpdatePreference update = Robolectric.buildActivity(UpdatePreference.class).setup().get();
		PreferenceScreen root = update.getPreferenceScreen();
		update.onPreferenceTreeClick(root, root.findPreference("pref_key_unauto_updata"));
		final String upToDate = context.getString(R.string.version_updata_canle);
		ScreensSupport.waitFor(() -> upToDate.equals(ShadowToast.getTextOfLatestToast()));
		// requested tells whether the server saw a sys_checkversion call; no newer version is set
		// on the server in this test, so the up-to-date toast is expected.
		assertTrue(ScreensSupport.requested(api, "sys_checkversion"));
		assertEquals("no newer version: told so", upToDate, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNewerVersionIsDownloadedAndOfferedForInstall() throws Exception {
		// Uploads, with boundary B0und, a file isms.apk whose body is the text "new version"; the
		// response body, put after /m/, becomes the download URL the server will offer.
		java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(api.filesUrl() + "/upload_misc").openConnection();
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "multipart/form-data; boundary=B0und");
		post.getOutputStream().write(("--B0und\r\nContent-Disposition: form-data; name=\"file\"; filename=\"isms.apk\"\r\n\r\n"
				+ "new version\r\n--B0und--\r\n").getBytes("UTF-8"));
		api.latestUrl = api.filesUrl() + "/m/" + new String(post.getInputStream().readAllBytes(), "UTF-8");
		api.latestVersion = "9.9";
		api.latestLog = "Faster start";
		UpdatePreference update = Robolectric.buildActivity(UpdatePreference.class).setup().get();
		update.onPreferenceTreeClick(update.getPreferenceScreen(), update.findPreference("pref_key_unauto_updata"));
		final Intent[] shown = new Intent[1];
		// The offer is looked for on the application's shadow and kept in shown once found, since
		// waitFor only gets a boolean back.
		ScreensSupport.waitFor(() -> (shown[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(UpdateActivity.class.getName(), shown[0].getComponent().getClassName());
		assertEquals("Faster start", shown[0].getStringExtra("log"));

		// Clicking update starts the download from latestUrl; completion is seen as notification
		// 1000, whose content intent must open the downloaded bytes as a package archive.
		Robolectric.buildActivity(UpdateActivity.class, shown[0]).setup().get().findViewById(R.id.update_button).performClick();
		final ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
		ScreensSupport.waitFor(() -> notifications.getNotification(1000) != null);
		Intent install = shadowOf(notifications.getNotification(1000).contentIntent).getSavedIntent();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("new version", new String(java.nio.file.Files.readAllBytes(new java.io.File(install.getData().getPath()).toPath())));
		// No notification with id 1001 may be posted.
		assertEquals(null, notifications.getNotification(1001));
	}
}
