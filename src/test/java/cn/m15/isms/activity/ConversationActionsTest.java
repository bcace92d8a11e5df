/*
 * Tests taps, the new-message button and the long-press context menu of the conversation list.
 * setUp seeds the host for a normal run, adds two phone SMS from different numbers, imports them
 * and launches the list once two rows show. The message dated 2000 sorts first, so row 0 is
 * 13900000002 and row 1 is 13800000001. Started activities are read back one at a time through
 * next(), and context items are picked by numeric id through ListSupport.contextAction.
 */
package cn.m15.isms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import cn.m15.isms.R;
import cn.m15.isms.TestSupport;
import cn.m15.isms.provider.SingleThreadUris;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Taps and the long-press menu of the list's rows. */
@RunWith(RobolectricTestRunner.class)
public class ConversationActionsTest {
	private ConversationActivity list;

	@Before
	public void setUp() {
		ListSupport.seedHost(false);
		TestSupport.putPhoneSms(ListSupport.context(), "13800000001", "hello", 1000, 1, 1);
		TestSupport.putPhoneSms(ListSupport.context(), "13900000002", "newer", 2000, 1, 1);
		ListSupport.importPhoneSms();
		list = ListSupport.launchList(2);
	}

	/**
	 * Removes and returns the next started intent from the shadow's queue, or null if there is
	 * none, so each call consumes one start.
	 */
	private Intent next() {
		return shadowOf(list).getNextStartedActivity();
	}

	private void tap(int position) {
		// Passes the row view itself, so the click listener gets the same view a real tap would
		// give it.
		ListSupport.list(list).performItemClick(ListSupport.row(list, position), position, 0);
	}

	@Test
	public void tapOpensTheThreadAndNewMessageOpensAnEmptyCompose() {
		// Read before the tap, because the URI of the opened thread must end in this id.
		long threadId = ListSupport.row(list, 0).getConversation().getThreadId();
		tap(0);
		Intent open = next();
		assertEquals(ComposeMessageActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(SingleThreadUris.CONTENT_URI + "/" + threadId, open.getData().toString());

		list.findViewById(R.id.new_message_button).performClick();
		Intent empty = next();
		assertEquals(ComposeMessageActivity.class.getName(), empty.getComponent().getClassName());
		// A null data URI is what separates the empty compose screen from an opened thread.
		assertNull(empty.getData());
	}

	@Test
	public void aPrivateThreadOpensOnlyWithItsPassword() {
		// Item 1 brings up the set-password dialog; once "secret" is saved, the row offers item 6
		// in its place.
		ListSupport.contextAction(list, 0, 1);
		AlertDialog setPassword = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) setPassword.findViewById(R.id.inputPrivatePassword)).setText("secret");
		ListSupport.ok(setPassword);
		// The save completes asynchronously, and the toast is the sign that it has landed.
		ListSupport.waitFor(() -> list.getString(R.string.update_private_ok).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ListSupport.hasContextItem(list, 0, 6));

		tap(0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.private_password)).setText("wrong");
		ListSupport.ok(ask);
		// A wrong password only shows a toast; no activity may start.
		assertEquals(list.getString(R.string.pls_input_right_passowrd), ShadowToast.getTextOfLatestToast());
		assertNull(next());
		tap(0);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.private_password)).setText("secret");
		ListSupport.ok(ask);
		assertEquals(ComposeMessageActivity.class.getName(), next().getComponent().getClassName());

		// Item 6 also asks for the current password; after it is cleared, item 1 comes back and a
		// plain tap opens the thread with no prompt.
		ListSupport.contextAction(list, 0, 6);
		AlertDialog clear = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) clear.findViewById(R.id.inputPrivatePassword)).setText("secret");
		ListSupport.ok(clear);
		assertTrue(ListSupport.hasContextItem(list, 0, 1));
		tap(0);
		assertEquals(ComposeMessageActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void contextMenuFavouritesCallsAddsAndDeletes() {
		// Item 2 shows the favourites star and item 7 hides it again; each change reaches the row
		// asynchronously, hence the waits.
		ListSupport.contextAction(list, 1, 2);
		ListSupport.waitFor(() -> ListSupport.row(list, 1).findViewById(R.id.favoritesIcon).getVisibility() == View.VISIBLE);
		ListSupport.contextAction(list, 1, 7);
		ListSupport.waitFor(() -> ListSupport.row(list, 1).findViewById(R.id.favoritesIcon).getVisibility() == View.INVISIBLE);

		// Item 5 starts a direct call to the number of row 1.
		ListSupport.contextAction(list, 1, 5);
		Intent call = next();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000001", call.getData().toString());
		// the add item names the number
		ListSupport.row(list, 1).performLongClick();
		android.widget.Adapter items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
		java.util.ArrayList<String> titles = new java.util.ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++) {
			titles.add(((android.view.MenuItem) items.getItem(i)).getTitle().toString());
		}
		assertTrue(titles.toString(), titles.contains("Add 13800000001 to contacts"));
		// Closes the menu before the next long-press opens a new one.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Item 0 starts insert-or-edit with the row's number in the phone extra.
		ListSupport.contextAction(list, 1, 0);
		Intent add = next();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
		assertEquals("13800000001", add.getStringExtra("phone"));

		// Item 3 asks for confirmation first; the wait then needs both a single row and the
		// progress dialog closed, so the remaining row is read only after the delete has finished.
		ListSupport.contextAction(list, 1, 3);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.confirm_delete_messages), shadowOf(confirm).getMessage().toString());
		ListSupport.ok(confirm);
		// The wait asks for a single row and a closed progress dialog at the same time, so the row
		// read next is the one left after the delete.
		ListSupport.waitFor(() -> list.adapter.getCount() == 1 && !list.progressDialog.isShowing());
		assertFalse(list.progressDialog.isShowing());
		assertEquals("13900000002", ListSupport.row(list, 0).getConversation().getTitle());
	}
}
