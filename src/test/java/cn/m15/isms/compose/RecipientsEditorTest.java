/*
 * Drives the recipient editor of a compose screen that was started with an empty intent. Numbers
 * typed into the input field, or returned by the contact picker, become NewMessageWidgetItem chips
 * in the item container, and presses of the Delete key mark chips and then remove them. The
 * helpers read state back from the views: chips() collects the chip children, and numbers() joins
 * their phone numbers. The second test carries the recipients through a configuration change and a
 * full re-creation, then sends a message and checks that one queued row (type 6) exists per
 * address.
 */
package cn.m15.isms.compose;

import static cn.m15.isms.compose.ComposeSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.m15.isms.R;
import cn.m15.isms.TestSupport;
import cn.m15.isms.activity.ComposeMessageActivity;
import cn.m15.isms.activity.NewMessageAddContactsActivity;
import cn.m15.isms.activity.NewMessageWidgetItem;
import cn.m15.isms.provider.MessageContract;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The recipient editor of a new message: typed and picked numbers become chips, Delete, rotation, sending. */
@RunWith(RobolectricTestRunner.class)
// keysexposed: a phone with a (soft) keyboard; with none the screen makes both inputs unfocusable
@Config(qualifiers = "keysexposed", shadows = RecipientsEditorTest.RealAsyncQueries.class)
public class RecipientsEditorTest {
	/**
	 * Kept so that tests can rotate and re-create the screen; activity() always reads the current
	 * instance through it.
	 */
	private ActivityController<ComposeMessageActivity> controller;

	@Before
	public void setUp() {
		TestSupport.registerHostProviders();
		ComposeSupport.installRadio();
		// An intent with no thread opens the screen with the recipient editor shown.
		controller = Robolectric.buildActivity(ComposeMessageActivity.class, new Intent()).setup().visible();
		// Lets tasks that were posted or delayed during setup run before the tests look at the
		// views.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
	}

	/** AsyncQueryHandler as on a phone: queries on its worker, results on the main thread (Robolectric's runs inline). */
	@org.robolectric.annotation.Implements(android.content.AsyncQueryHandler.class)
	public static class RealAsyncQueries {
	}

	/**
	 * After controller.recreate() the earlier activity is replaced, so callers must not hold on to
	 * an older reference.
	 */
	private ComposeMessageActivity activity() {
		return controller.get();
	}

	/** Types a number into the editor's field, then moves on to the message box. */
	private void typeNumber(String number) {
		EditText field = (EditText) activity().findViewById(R.id.input_field);
		// Text is set only after focus is on the field; moving focus to the message box then turns
		// it into a chip, which is why the field is expected to be empty at 450.
		field.requestFocus();
		field.setText(number);
		activity().findViewById(R.id.conversation_input).requestFocus();
		// Runs the work that the focus change posted, so the new chip exists before the caller
		// reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<NewMessageWidgetItem> chips() {
		ViewGroup items = (ViewGroup) activity().findViewById(R.id.item_container);
		List<NewMessageWidgetItem> chips = new ArrayList<NewMessageWidgetItem>();
		for (int i = 0; i < items.getChildCount(); i++) {
			// Only chip children count; any other view in the container is skipped.
			if (items.getChildAt(i) instanceof NewMessageWidgetItem) {
				chips.add((NewMessageWidgetItem) items.getChildAt(i));
			}
		}
		return chips;
	}

	private String numbers() {
		StringBuilder s = new StringBuilder();
		for (NewMessageWidgetItem chip : chips()) {
			// Joined with single spaces and trimmed, so three chips give "13800000001 13800000002
			// 13800000003".
			s.append(chip.phoneNumber).append(' ');
		}
		return s.toString().trim();
	}

	private void pressDelete() {
		// Only the key-down event is dispatched, and the editor reacts to it alone.
		activity().findViewById(R.id.input_field).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void typedNumbersBecomeChipsAndDeleteRemovesTheMarkedOrLastOne() {
		assertTrue(activity().findViewById(R.id.recipients_editor).isShown());
		assertEquals(View.GONE, activity().findViewById(R.id.title).getVisibility());
		typeNumber("13800000001");
		typeNumber("13800000002");
		typeNumber("13800000003");
		assertEquals("13800000001 13800000002 13800000003", numbers());
		assertEquals("", ((EditText) activity().findViewById(R.id.input_field)).getText().toString());

		// Clicking marks the first chip, so the next Delete removes that chip instead of the last
		// one.
		chips().get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(chips().get(0).isMarked());
		assertFalse(chips().get(1).isMarked());
		pressDelete();
		assertEquals("13800000002 13800000003", numbers());

		// with nothing marked, Delete on the empty field marks the last chip, and the next one removes it
		pressDelete();
		// Index 1 is now the last chip, "13800000003".
		assertTrue(chips().get(1).isMarked());
		pressDelete();
		assertEquals("13800000002", numbers());
	}

	@Test
	public void pickedAddressesBecomeChipsAndTheRecipientsAlsoAfterRotation() throws Exception {
		activity().findViewById(R.id.add_contact_button).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(activity()).getNextStartedActivityForResult();
		assertEquals(NewMessageAddContactsActivity.class.getName(), picker.intent.getComponent().getClassName());
		// The result data holds both numbers in one address extra, separated by a semicolon, and
		// this gives two chips.
		shadowOf(activity()).receiveResult(picker.intent, 19,
				new Intent().putExtra("address", "13800000001;13800000002"));
		assertEquals("13800000001 13800000002", numbers());

		Configuration landscape = new Configuration(activity().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The recipients must survive the change in place as well as the full re-creation that
		// follows.
		controller.configurationChange(landscape);
		assertEquals("13800000001 13800000002", numbers());

		// after a full re-creation a text still goes to both
		controller.recreate();
		// Same settling as in setUp, this time for the re-created activity.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		((EditText) activity().findViewById(R.id.conversation_input)).setText("meet at noon");
		activity().findViewById(R.id.conversation_send).performClick();
		// The service starts only after the rows are written in the background, so a started
		// service shows the send is done.
		waitFor(() -> shadowOf(activity()).peekNextStartedService() != null);
		// One queued row per recipient; addresses() sorts by address, so the order is stable.
		assertEquals("[13800000001, 13800000002]", addresses("meet at noon").toString());
		assertEquals("com.mms.mms.transaction.SEND_MESSAGE", shadowOf(activity()).getNextStartedService().getAction());
	}

	private static List<String> addresses(String body) {
		// Type 6 rows with the exact body, sorted by address.
		Cursor c = ComposeSupport.context().getContentResolver().query(MessageContract.CONTENT_URI,
				new String[] { "address" }, "body=? and type=6", new String[] { body }, "address");
		List<String> list = new ArrayList<String>();
		while (c.moveToNext()) {
			list.add(c.getString(0));
		}
		c.close();
		return list;
	}
}
