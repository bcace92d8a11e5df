/*
 * Drives the new-message screen through Robolectric. Three contacts are seeded, the screen is
 * started by its component name, and filters typed into the input panel narrow the result list; a
 * tapped row becomes a recipient chip. The add button starts the picker for a result. The test
 * builds that picker from the captured intent, ticks rows, confirms, and hands the picker's result
 * code and intent back to the chooser. A second test holds the contacts provider's lock, so the
 * picker's numbers arrive before the chooser's contact load finishes.
 */
package cn.m15.isms.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m15.isms.R;
import cn.m15.isms.TestSupport;
import cn.m15.isms.contact.ContactItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The recipient chooser, started by its class name over the contacts stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewMessageActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void typedNamesAndPickedNumbersBecomeChips() throws Exception {
		TestSupport.registerHostProviders();
		TestSupport.putContact(context, 1, "张三", "13800000001");
		TestSupport.putContact(context, 2, "李四", "13800000002");
		TestSupport.putContact(context, 3, "Wang Wu", "13900000003");
		ComponentName name = new ComponentName(context, "cn.m15.isms.activity.NewMessageActivity");
		// getActivityInfo throws NameNotFoundException when the component is not declared in the
		// manifest, so the test fails here rather than at launch.
		context.getPackageManager().getActivityInfo(name, 0); // declared in the manifest
		final NewMessageActivity activity = Robolectric
				.buildActivity(NewMessageActivity.class, new Intent().setComponent(name)).setup().get();
		// The contacts load off the main thread; waitFor idles the main looper every 20 ms until
		// the field is set, for up to 10 s.
		ScreensSupport.waitFor(() -> activity.contacts != null);
		assertEquals(3, activity.contacts.size());

		activity.findViewById(R.id.chooser_panel).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.input_panel).getVisibility());
		// rows() puts a space before each filter. The checks are: the initials 'zs' match only the
		// first contact, the full spelling 'lisi' only the second, and the number prefix '1390'
		// only the third.
		assertEquals(asList("张三"), rows(activity, "zs"));
		assertEquals(asList("李四"), rows(activity, "lisi"));
		assertEquals(asList("Wang Wu"), rows(activity, "1390"));
		// After '1390' the list holds only the third contact, so position 0 adds that contact as a
		// chip.
		activity.resultList.performItemClick(null, 0, 0);
		assertEquals(asList("Wang Wu"), chips(activity));

		// the picker's confirmed numbers replace the chips, contacts shown by name
		activity.findViewById(R.id.add_btn).performClick();
		// Captures the add button's startActivityForResult; its intent is reused both to build the
		// picker and to deliver the picker's result.
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		final NewMessageAddContactsActivity picker = Robolectric
				.buildActivity(NewMessageAddContactsActivity.class, pick.intent).setup().get();
		// The adapter count of 3 matches the seeded contacts, and the load must end before the
		// rows are laid out.
		ScreensSupport.waitFor(() -> !picker.loading && picker.contactAdapter.getCount() == 3);
		ListView list = (ListView) picker.findViewById(R.id.contacts_all_list);
		// Measuring and laying out the ListView creates its child views, which getChildAt and
		// performItemClick need; without it getChildAt returns null.
		list.measure(480, 800);
		list.layout(0, 0, 480, 800);
		// Ticks every row except the contact already chipped, so the confirmed set is the first
		// two contacts and the third chip must disappear.
		for (int i = 0; i < 3; i++)
			if (!"Wang Wu".equals(((ContactItem) picker.contactAdapter.getItem(i)).displayName))
				list.performItemClick(list.getChildAt(i), i, i);
		picker.findViewById(R.id.btn_confirm).performClick();
		ShadowActivity done = shadowOf(picker);
		shadowOf(activity).receiveResult(pick.intent, done.getResultCode(), done.getResultIntent());
		List<String> chips = chips(activity);
		// Sorted because the test does not fix the order in which the picker returns its numbers.
		Collections.sort(chips);
		assertEquals(asList("张三", "李四"), chips);

		// cancelling the picker, by its cancel button or the back key, keeps the chips
		shadowOf(activity).receiveResult(pick.intent, 19, new Intent());
		shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_CANCELED, null);
		assertEquals(2, chips(activity).size());
	}

	@Test
	public void numbersPickedBeforeTheContactsLoadBecomeChips() throws Exception {
		TestSupport.registerHostProviders();
		// Swaps in the locking provider subclass from PopupTest. Holding its monitor below blocks
		// the chooser's contact query, because that query is synchronized.
		PopupTest.LockedContacts contacts = Robolectric.setupContentProvider(PopupTest.LockedContacts.class,
				"com.android.contacts");
		synchronized (contacts) { // the chooser's contact load waits
			NewMessageActivity activity = Robolectric.buildActivity(NewMessageActivity.class).setup().get();
			activity.findViewById(R.id.add_btn).performClick();
			// The result is delivered with code 19 and a semicolon-separated address extra while
			// the contact query is still blocked.
			shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 19,
					new Intent().putExtra("address", "13800000001;13800000002"));
			// No loaded contact matches yet, so each number becomes a chip that shows the number
			// itself.
			assertEquals(asList("13800000001", "13800000002"), chips(activity));
		}
	}

	/**
	 * Types a filter with a leading space, lays out the result list and returns the sender names
	 * shown in its rows.
	 */
	private static List<String> rows(NewMessageActivity activity, String typed) {
		activity.inputEdit.setText(" " + typed);
		ListView list = activity.resultList;
		list.measure(480, 800);
		list.layout(0, 0, 480, 800);
		List<String> names = new ArrayList<>();
		// Only children created by the 800-pixel layout are read, so rows below that height would
		// not be counted.
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.ConversationListItem_From)).getText().toString());
		return names;
	}

	private static List<String> chips(NewMessageActivity activity) {
		List<String> texts = new ArrayList<>();
		// The loop stops before the recipients layout's last child, which is left out of the
		// returned texts.
		for (int i = 0; i < activity.recipientsLayout.getChildCount() - 1; i++)
			texts.add(((TextView) activity.recipientsLayout.getChildAt(i)).getText().toString());
		return texts;
	}
}
