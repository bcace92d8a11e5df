/*
 * Tests the recipient picker over three seeded contacts. The first test selects two rows, one by a
 * row tap and one by its check box, checks the count in the title, confirms, and compares the
 * semicolon-joined address extra with the picked contacts' numbers. The second signs in a session
 * and inserts one group member into the plus-contacts store. It then checks the group tab, the
 * empty recent tab's hint, and that cancel returns no address.
 */
package cn.m15.isms.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.m15.isms.R;
import cn.m15.isms.TestSupport;
import cn.m15.isms.account.SessionManager;
import cn.m15.isms.contact.ContactItem;
import cn.m15.isms.provider.PlusContract;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The recipient picker over the contacts stand-in: tabs, selection count and the "address" result. */
@RunWith(RobolectricTestRunner.class)
public class RecipientPickerTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.registerHostProviders();
		TestSupport.putContact(context, 1, "Zhang San", "13800000001");
		TestSupport.putContact(context, 2, "Li Si", "13800000002");
		TestSupport.putContact(context, 3, "Wang Wu", "13800000003");
	}

	@Test
	public void pickedContactsComeBackAsAddresses() throws Exception {
		ActivityController<NewMessageAddContactsActivity> controller = Robolectric
				.buildActivity(NewMessageAddContactsActivity.class).setup();
		final NewMessageAddContactsActivity activity = controller.get();
		// The count and the loading flag are both awaited, since the rows can arrive before the
		// loading dialog closes.
		ScreensSupport.waitFor(() -> activity.contactAdapter.getCount() == 3 && !activity.loading);
		assertEquals(3, activity.contactAdapter.getCount());
		assertFalse("the loading dialog closes", activity.loading);

		ListView list = (ListView) activity.findViewById(R.id.contacts_all_list);
		list.measure(480, 800);
		// The layout creates the row views that getChildAt and the check box lookup below need.
		list.layout(0, 0, 480, 800);
		// a row tap and a tick of another row's box both select
		list.performItemClick(list.getChildAt(0), 0, 0);
		CheckBox box = (CheckBox) list.getChildAt(2).findViewById(R.id.selected_check_box);
		box.setChecked(true);
		// Idles the main looper so any posted title update runs before the title is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Two rows are selected, one by tap and one by check box, so the title reads (2).
		assertEquals("(2)", activity.titleView.getText().toString());

		activity.findViewById(R.id.btn_confirm).performClick();
		ShadowActivity shadow = shadowOf((Activity) activity);
		assertTrue(activity.isFinishing());
		assertEquals(19, shadow.getResultCode());
		// The result code 19 and the ';'-joined numbers are what confirm returns; both arrays are
		// sorted because their order is not fixed.
		String[] numbers = shadow.getResultIntent().getStringExtra("address").split(";");
		Arrays.sort(numbers);
		// The expected numbers are read from adapter rows 0 and 2, which are the rows selected
		// above.
		String[] picked = { number(activity, 0), number(activity, 2) };
		Arrays.sort(picked);
		assertArrayEquals(picked, numbers);
	}

	private static String number(NewMessageAddContactsActivity activity, int row) {
		return ((ContactItem) activity.contactAdapter.getItem(row)).getNumber();
	}

	@Test
	public void groupTabListsPlusUsersRecentTabHintsAndCancelReturnsNoAddress() throws Exception {
		// a signed-in session with one group member (plus type 4) and no chat buddies
		context.getSharedPreferences("session", 0).edit().putString("uid", "42").putString("phone", "8613800000009")
				.putBoolean("logged_in", true).commit();
		// resume reads the session preferences committed just above, so the commit must come
		// first.
		SessionManager.getInstance().resume(context);
		ContentValues member = new ContentValues();
		member.put("plus_type", 4);
		member.put("person_id", 9);
		member.put("user_name", "sip:900@fetion.example");
		member.put("nick_name", "Team Lead");
		member.put("phone", "13900000009");
		// my_user_id is set to the same phone number as the session written above.
		member.put("my_user_id", "8613800000009");
		context.getContentResolver().insert(PlusContract.CONTENT_URI, member);

		final NewMessageAddContactsActivity activity = Robolectric
				.buildActivity(NewMessageAddContactsActivity.class).setup().get();
		ScreensSupport.waitFor(() -> !activity.loading);
		activity.findViewById(R.id.menu_group).performClick();
		// The group tab lists only the one member, shown by its nick name.
		assertEquals(1, activity.contactAdapter.getCount());
		assertEquals("Team Lead", ((ContactItem) activity.contactAdapter.getItem(0)).displayName);

		activity.findViewById(R.id.menu_recent).performClick();
		TextView hint = (TextView) activity.findViewById(R.id.contacts_empty);
		// The recent tab has no rows, so the empty hint shows the no-data text.
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals("signed in, no buddies yet", context.getString(R.string.contacts_hint_no_data),
				hint.getText().toString());
		activity.findViewById(R.id.btn_cancel).performClick();
		Intent result = shadowOf((Activity) activity).getResultIntent();
		// Cancel still sets a result intent, since the call would otherwise throw, but the intent
		// has no address extra.
		assertEquals(null, result.getStringExtra("address"));
	}
}
