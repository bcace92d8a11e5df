package cn.m15.isms.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceScreen;
import android.widget.EditText;

import cn.m15.isms.R;
import cn.m15.isms.activity.ScreensSupport;
import example.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Feedback from the settings and the manual update check, against the HTTP API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackAndUpdateTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ApiServer api;

	@Before
	public void setUp() throws Exception {
		api = ScreensSupport.startApi();
	}

	@After
	public void tearDown() {
		ScreensSupport.stopApi(api);
	}

	@Test
	public void feedbackNeedsATextAndReachesTheServer() throws Exception {
		MainPreference settings = Robolectric.buildActivity(MainPreference.class).setup().get();
		PreferenceScreen root = settings.getPreferenceScreen();
		settings.onPreferenceTreeClick(root, root.findPreference("pref_key_feedback"));
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) form.findViewById(R.id.title_edit)).setText("me@example.org");
		form.findViewById(R.id.submit_button).performClick();
		assertEquals(context.getString(R.string.shares_feed_send_content_check), ShadowToast.getTextOfLatestToast());
		assertTrue(api.feedback.isEmpty());

		((EditText) form.findViewById(R.id.context_edit)).setText("The pop-up is great");
		form.findViewById(R.id.submit_button).performClick();
		final String sent = context.getString(R.string.shares_feed_send_OK);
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
		assertTrue(ScreensSupport.requested(api, "sys_checkversion"));
		assertEquals("no newer version: told so", upToDate, ShadowToast.getTextOfLatestToast());
	}
}
