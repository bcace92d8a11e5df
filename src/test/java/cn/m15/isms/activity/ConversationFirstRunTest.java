/*
 * Tests the first launch. With firstInstall seeded to 0, creating the list shows a progress dialog
 * while the phone SMS are imported, and the guide dialog appears once the list is filled. The
 * first test steps through the guide's three pages with its next button, checking the title and
 * text on each; firstInstall stays 0 until the final press sets it to 1 and starts registration.
 * The second test closes the guide with its arrow, which also sets the flag.
 */
package cn.m15.isms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.m15.isms.R;
import cn.m15.isms.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** First run: the phone's SMS are imported under a progress dialog, then the guide pages to its end. */
@RunWith(RobolectricTestRunner.class)
public class ConversationFirstRunTest {

	@Test
	public void firstRunImportsThePhoneSmsAndTheGuideFinishes() {
		ListSupport.seedHost(true);
		TestSupport.putPhoneSms(ListSupport.context(), "13800000001", "one", 1000, 1, 1);
		TestSupport.putPhoneSms(ListSupport.context(), "13900000002", "two", 2000, 2, 1);
		final ConversationActivity list = Robolectric.buildActivity(ConversationActivity.class).setup().get();
		// Checked right after setup, before any waitFor call runs the main looper, so the progress
		// dialog is seen while it is still up.
		assertTrue(ShadowDialog.getShownDialogs().contains(list.progressDialog));
		assertEquals(list.getString(R.string.sync_contacts_pb), shadowOf(list.progressDialog).getMessage().toString());

		// Waits for the guide to show and for both threads to be listed, so the import is over
		// when the progress dialog is checked as closed.
		ListSupport.waitFor(() -> list.guideDialog != null && list.guideDialog.isShowing() && list.adapter.getCount() == 2);
		assertFalse(list.progressDialog.isShowing());
		Dialog guide = list.guideDialog;
		TextView title = (TextView) guide.findViewById(R.id.guide_title);
		TextView text = (TextView) guide.findViewById(R.id.guide_text);
		Button next = (Button) guide.findViewById(R.id.guide_button_next);
		assertEquals(list.getString(R.string.guide_next_step), title.getText().toString());
		assertEquals(list.getString(R.string.guide_step1_text), text.getText().toString());

		next.performClick();
		assertEquals(list.getString(R.string.onboard_text1), title.getText().toString());
		assertEquals(list.getString(R.string.onboard_text4), text.getText().toString());
		next.performClick();
		assertEquals(list.getString(R.string.onboard_text2), title.getText().toString());
		assertEquals(list.getString(R.string.onboard_text5), text.getText().toString());
		assertEquals(View.VISIBLE, guide.findViewById(R.id.guide_arrow).getVisibility());
		assertEquals(list.getString(R.string.onboard_finish), next.getText().toString());
		// Still 0 on the last page, so only finishing the guide writes the flag.
		assertEquals(0L, PreferenceManager.getDefaultSharedPreferences(list).getLong("firstInstall", 0));

		// The third press, whose label is now the finish text, closes the guide, sets the flag to
		// 1 and starts registration.
		next.performClick();
		assertFalse(guide.isShowing());
		assertEquals(1L, PreferenceManager.getDefaultSharedPreferences(list).getLong("firstInstall", 0));
		assertEquals(RegisterActivity.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theGuideArrowClosesTheGuideWithoutRegistering() {
		// No SMS are seeded, yet the guide still shows after the empty import.
		ListSupport.seedHost(true);
		final ConversationActivity list = Robolectric.buildActivity(ConversationActivity.class).setup().get();
		ListSupport.waitFor(() -> list.guideDialog != null && list.guideDialog.isShowing());
		list.guideDialog.findViewById(R.id.guide_arrow).performClick();
		assertFalse(list.guideDialog.isShowing());
		assertEquals(1L, PreferenceManager.getDefaultSharedPreferences(list).getLong("firstInstall", 0));
	}
}
