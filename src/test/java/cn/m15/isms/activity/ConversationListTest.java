/*
 * Tests how the app starts up and how the conversation list draws its rows. The first test
 * launches the launcher activity, expects it to forward to the list and finish, then builds the
 * list from that intent and expects it to start the background service. The second imports three
 * phone SMS across two numbers, one of them saved as a contact. It then writes a fourth message
 * straight into the app's store and waits for the list to show it on top without a relaunch.
 */
package cn.m15.isms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.m15.isms.IsmsApp;
import cn.m15.isms.R;
import cn.m15.isms.TestSupport;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.service.IsmsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher opens the list; its rows show the threads and follow the store. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {

	/**
	 * Reads the text view with the given id as a plain string.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void launcherOpensTheListAndTheListStartsTheService() {
		ListSupport.seedHost(false);
		// The singleton must be the application Robolectric created, so code that uses it shares
		// the test's context.
		assertSame(RuntimeEnvironment.getApplication(), IsmsApp.getInstance());
		Activity launcher = Robolectric.buildActivity(RecommendedActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.isFinishing());

		// Built from the forwarded intent, so the list starts the way the launcher asked for it.
		Robolectric.buildActivity(ConversationActivity.class, next).setup();
		// Takes only the next started service from the queue, which must be IsmsService.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(IsmsService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void rowsShowEachThreadAndTheListReloadsWhenTheStoreChanges() {
		ListSupport.seedHost(false);
		TestSupport.putContact(ListSupport.context(), 1, "Alice", "13800000001");
		TestSupport.putPhoneSms(ListSupport.context(), "13800000001", "see you", 1000, 1, 1);
		// The two messages to 0001 come first; the newest message, dated 3000, is from 0002, so
		// that thread sorts to row 0.
		TestSupport.putPhoneSms(ListSupport.context(), "13800000001", "hello alice", 2000, 1, 0);
		TestSupport.putPhoneSms(ListSupport.context(), "13900000002", "hi there", 3000, 1, 1);
		ListSupport.importPhoneSms();
		final ConversationActivity list = ListSupport.launchList(2);

		View newest = ListSupport.row(list, 0);
		assertEquals("13900000002", text(newest, R.id.title));
		assertEquals("hi there", text(newest, R.id.subtitle));
		// No count shows on row 0; the second 0001 message, whose last argument is 0, is what
		// gives the contact's row its count of 1.
		assertEquals(View.INVISIBLE, newest.findViewById(R.id.count).getVisibility());
		final View alice = ListSupport.row(list, 1);
		// The contact name is filled in after the row is first drawn, so the title is polled; the
		// title then ends in " (2) " for the thread's two messages, trailing space included.
		ListSupport.waitFor(() -> text(alice, R.id.title).startsWith("Alice"));
		assertEquals("Alice (2) ", text(alice, R.id.title));
		assertEquals("hello alice", text(alice, R.id.subtitle));
		assertEquals("1", text(alice, R.id.count));
		assertEquals(View.INVISIBLE, alice.findViewById(R.id.favoritesIcon).getVisibility());
		assertEquals(View.GONE, alice.findViewById(R.id.statusIcon).getVisibility());

		// A message arriving in the store (as the dispatch receiver writes it) shows without a restart.
		ContentValues v = new ContentValues();
		v.put("address", "13700000003");
		v.put("body", "new one");
		v.put("date", 4000L);
		v.put("read", 0);
		v.put("type", 1);
		v.put("plus_type", 1);
		list.getContentResolver().insert(MessageContract.CONTENT_URI, v);
		// The reload follows the store's change notification, so the wait needs the adapter and
		// the visible children both at 3, and row 0 carrying the new body.
		ListSupport.waitFor(() -> list.adapter.getCount() == 3 && ListSupport.list(list).getChildCount() == 3
				&& "new one".equals(text(ListSupport.row(list, 0), R.id.subtitle)));
		assertEquals("13700000003", text(ListSupport.row(list, 0), R.id.title));
		assertEquals("1", text(ListSupport.row(list, 0), R.id.count));
	}
}
