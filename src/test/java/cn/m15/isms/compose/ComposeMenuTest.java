/*
 * Tests the long-press menu on a conversation's message rows and the menu key's grid, using
 * messages inserted through ComposeSupport.message. openThreadOf opens the thread of a given
 * message and waits for the list to hold the expected number of rows. menuOf then builds that
 * row's context menu into a ContextMenuBuilder the test can search by item id. A received text
 * yields mail, call and add-contact items for what its body contains, plus copy, forward and
 * delete. A failed text adds Resend and Edit. A key long press without touch mode reaches the same
 * actions through a list dialog, and the grid deletes the whole thread and finishes the screen.
 */
package cn.m15.isms.compose;

import static cn.m15.isms.compose.ComposeSupport.column;
import static cn.m15.isms.compose.ComposeSupport.message;
import static cn.m15.isms.compose.ComposeSupport.open;
import static cn.m15.isms.compose.ComposeSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import cn.m15.isms.R;
import cn.m15.isms.TestSupport;
import cn.m15.isms.activity.ComposeMessageActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** The message context menu: link items, copy, forward, edit and delete with confirmation. */
@RunWith(RobolectricTestRunner.class)
public class ComposeMenuTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ComposeMessageActivity activity;
	private ListView list;

	@Before
	public void setUp() {
		TestSupport.registerHostProviders();
	}

	private void openThreadOf(long id, final int rows) throws Exception {
		// column reads the message's thread_id, so the screen opens on the conversation that holds
		// it.
		activity = open(column("thread_id", id));
		list = (ListView) activity.findViewById(R.id.conversation_message_list);
		// The list fills asynchronously, so the wait checks the row count, not just that an
		// adapter exists.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
	}

	/** The context menu of the row at position, as a long press builds it. */
	private ContextMenuBuilder menuOf(int position) {
		// Showing the menu for the child records which row it belongs to. createContextMenu then
		// fills a fresh builder that the test can inspect item by item.
		list.showContextMenuForChild(list.getChildAt(position));
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list.createContextMenu(menu);
		return menu;
	}

	@Test
	public void receivedTextOffersLinksCopyForwardAndDelete() throws Exception {
		String body = "mail me at anna@mail.example or call +86 139 1234 5678";
		// The sender's number is saved as a contact, so only the address and the number found in
		// the body get Add items.
		TestSupport.putContact(context, 7, "Anna Li", "13800000001");
		long id = message("13800000001", body, 1, 1);
		openThreadOf(id, 1);
		ContextMenuBuilder menu = menuOf(0);
		// Item 23 is the mail entry for the address found in the body.
		assertEquals("Send mail to anna@mail.example", menu.findItem(23).getTitle().toString());
		java.util.ArrayList<String> calls = new java.util.ArrayList<String>();
		java.util.ArrayList<String> adds = new java.util.ArrayList<String>();
		// Items 22 (Call) and 27 (Add to contacts) can each appear more than once, so they are
		// gathered by id in menu order.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getItemId() == 22) {
				calls.add(menu.getItem(i).getTitle() + " " + menu.getItem(i).getIntent().getAction());
			} else if (menu.getItem(i).getItemId() == 27) {
				adds.add(menu.getItem(i).getTitle() + " " + menu.getItem(i).getIntent().getAction());
			}
		}
		// numbers and addresses not among the contacts (the sender is one) can be added
		assertEquals("[Add anna@mail.example to contacts android.intent.action.INSERT_OR_EDIT, "
				+ "Add +8613912345678 to contacts android.intent.action.INSERT_OR_EDIT]", adds.toString());
		// performIdentifierAction runs the first item with id 27, which is the e-mail one.
		menu.performIdentifierAction(27, 0);
		Intent add = shadowOf(activity).getNextStartedActivity();
		assertEquals("vnd.android.cursor.item/contact", add.getType());
		// an e-mail address fills the form's e-mail field, not its phone number
		assertEquals("anna@mail.example", add.getStringExtra("email"));
		assertNull(add.getStringExtra("phone"));
		// the sender's number comes first, then the one in the text
		assertEquals("[Call 13800000001 android.intent.action.CALL, Call +8613912345678 android.intent.action.CALL]",
				calls.toString());
		// Resend (30) and Edit (14) appear only for a failed message, as the next test shows.
		assertNull(menu.findItem(30));
		assertNull(menu.findItem(14));
		assertEquals("Copy text", menu.findItem(24).getTitle().toString());

		menu.performIdentifierAction(24, 0);
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(body, clipboard.getText().toString());

		// A fresh menu is built for each action.
		menuOf(0).performIdentifierAction(21, 0);
		Intent forward = shadowOf(activity).getNextStartedActivity();
		assertEquals("cn.m15.isms.activity.ForwardMessageActivity", forward.getComponent().getClassName());
		// Starting a compose screen with the forwarded intent shows the body already typed and the
		// recipients editor open.
		ComposeMessageActivity target = Robolectric.buildActivity(ComposeMessageActivity.class, forward).setup().get();
		assertEquals(body, ((EditText) target.findViewById(R.id.conversation_input)).getText().toString());
		assertTrue(target.findViewById(R.id.recipients_editor).isShown());

		menuOf(0).performIdentifierAction(18, 0);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("The message will be deleted.", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deletion runs in the background. The wait ends when the message's type reads -1, which
		// these tests treat as the row being gone.
		waitFor(() -> column("type", id) == -1);
	}

	@Test
	public void editPutsAFailedTextBackForSending() throws Exception {
		message("13800000002", "hello", 1, 1);
		// Type 5 marks the second message as failed; it sits at position 1, after the first.
		long failed = message("13800000002", "try again later", 5, 1);
		openThreadOf(failed, 2);
		ContextMenuBuilder menu = menuOf(1);
		assertEquals("Resend", menu.findItem(30).getTitle().toString());
		assertEquals("Edit", menu.findItem(14).getTitle().toString());
		menu.performIdentifierAction(14, 0);
		// Edit removes the failed row before returning, so no wait is needed before checking, and
		// it puts the text back in the input.
		assertEquals(-1, column("type", failed));
		assertEquals("try again later", ((EditText) activity.findViewById(R.id.conversation_input)).getText().toString());
	}

	@Test
	public void aKeyLongPressActsOnTheSelectedRow() throws Exception {
		// a phone with a trackball: it moves up a long thread, then a long press of its centre opens the menu
		ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
		long id = 0;
		for (int i = 0; i < 20; i++) {
			id = message("13800000002", "message " + i, 2, 1);
		}
		// Row i holds "message i", so the selected position names the text that Copy should put on
		// the clipboard.
		openThreadOf(id, 20);
		list.requestFocus();
		for (int i = 0; i < 2; i++) {
			// Each up press moves the selection one row, and idling after each lets the list apply
			// it.
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Only the down event is sent. Idling for a second keeps the centre key held past the
		// long-press timeout, which opens the menu as a list dialog.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView menu = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		// In this dialog, Copy text is at index 1.
		assertEquals("Copy text", menu.getAdapter().getItem(1).toString());
		menu.performItemClick(null, 1, 1);
		assertEquals("message " + list.getSelectedItemPosition(), ((android.content.ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	@Test
	public void menuGridDeletesTheWholeConversation() throws Exception {
		long first = message("13800000003", "one", 1, 1);
		long second = message("13800000003", "two", 2, 1);
		openThreadOf(second, 2);
		activity.onMenuOpened(android.view.Window.FEATURE_OPTIONS_PANEL, null);
		android.widget.GridView grid = (android.widget.GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The grid's fourth item, at index 3, is Delete conversation.
		android.view.View delete = grid.getAdapter().getView(3, null, grid);
		assertEquals("Delete conversation",
				((android.widget.TextView) delete.findViewById(R.id.menu_item_label)).getText().toString());
		grid.performItemClick(delete, 3, 3);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("The whole conversation will be deleted.", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Both messages must be gone and the screen finishing before the wait ends.
		waitFor(() -> column("type", first) == -1 && column("type", second) == -1 && activity.isFinishing());
	}
}
