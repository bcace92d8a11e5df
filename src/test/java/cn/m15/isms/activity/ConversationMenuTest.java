/*
 * Tests the grid popup that the menu key opens on the conversation list, and the selection mode it
 * switches on. setUp imports three phone SMS from three numbers and launches the list with three
 * rows. The same grid position does different things depending on whether selection mode is on.
 * The delete test adds an observer that stalls each change on the phone's SMS store, so the
 * progress dialog has to stay up through a slow delete.
 */
package cn.m15.isms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.GridView;

import cn.m15.isms.R;
import cn.m15.isms.TestSupport;
import cn.m15.isms.preference.MainPreference;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.SingleThreadUris;

import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The menu key's popup grid and selection mode. */
@RunWith(RobolectricTestRunner.class)
public class ConversationMenuTest {
	private ConversationActivity list;

	@Before
	public void setUp() {
		ListSupport.seedHost(false);
		TestSupport.putPhoneSms(ListSupport.context(), "13800000001", "one", 1000, 1, 0);
		TestSupport.putPhoneSms(ListSupport.context(), "13900000002", "two", 2000, 1, 0);
		TestSupport.putPhoneSms(ListSupport.context(), "13700000003", "three", 3000, 1, 0);
		ListSupport.importPhoneSms();
		list = ListSupport.launchList(3);
	}

	/** Opens the grid as the menu key does and taps the item at the position. */
	private void menu(int position) {
		// When the popup is already showing, the first call closes it, so the second one opens it
		// again.
		if (list.menuPopup.isShowing()) {
			list.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, new RoboMenu());
		}
		list.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, new RoboMenu());
		assertTrue(list.menuPopup.isShowing());
		GridView grid = (GridView) list.menuPopup.getContentView();
		// The position is passed as the id as well.
		grid.performItemClick(null, position, position);
	}

	/**
	 * Counts the rows that match the where clause and closes the cursor; a null where counts every
	 * row.
	 */
	private int count(Uri uri, String where) {
		Cursor c = list.getContentResolver().query(uri, null, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void gridOpensSettingsHelpSearchAndExit() {
		// Positions 2, 4, 0 and 5 open settings, help, search and exit; exit goes last because it
		// finishes the activity.
		menu(2);
		assertEquals(MainPreference.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		menu(4);
		assertEquals(HelpWebViewActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		menu(0);
		// search: the host's search is asked for (its dialog has nothing to draw here: Robolectric gives no searchable)
		assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(list, "mSearchManager"), "mSearchDialog"));
		menu(5);
		assertTrue(list.isFinishing());
	}

	@Test
	public void selectionModeTicksMarksReadAndDeletesTheSelectedThreads() {
		// Position 1 turns selection mode on; selectionMode is static, which is why seedHost
		// resets it for each test.
		menu(1);
		assertTrue(ConversationActivity.selectionMode);
		ListSupport.waitFor(() -> ListSupport.row(list, 0).findViewById(R.id.checkbox).getVisibility() == View.VISIBLE);
		// In selection mode, tapping a row ticks it instead of opening the thread.
		ListSupport.list(list).performItemClick(ListSupport.row(list, 0), 0, 0);
		assertEquals(1, list.selectedThreadIds.size());
		menu(1); // cancel the selection
		assertEquals(0, list.selectedThreadIds.size());
		menu(0); // select all
		assertEquals(3, list.selectedThreadIds.size());
		ListSupport.waitFor(() -> ((CheckBox) ListSupport.row(list, 2).findViewById(R.id.checkbox)).isChecked());

		// Marking read happens asynchronously, so the store is polled until no unread message is
		// left.
		menu(2); // mark read
		ListSupport.waitFor(() -> count(MessageContract.CONTENT_URI, "read=0") == 0);

		// Tapping row 0 again unticks it, which leaves two of the three threads selected.
		ListSupport.list(list).performItemClick(ListSupport.row(list, 0), 0, 0);
		assertEquals(2, list.selectedThreadIds.size());
		// Delete leaves selection mode before the confirmation appears, as the next assertion
		// checks.
		menu(3); // delete
		assertFalse(ConversationActivity.selectionMode);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.confirm_delete_selected_conversations), shadowOf(confirm).getMessage().toString());
		// The phone's store answers slowly; the progress closes once, after the last selected thread is gone.
		list.getContentResolver().registerContentObserver(TestSupport.SMS, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean self) {
				// Blocks for half a second on whatever thread delivers each change.
				LockSupport.parkNanos(500000000L);
			}
		});
		ListSupport.ok(confirm);
		// Waits only for the progress dialog to close, then checks the store directly: exactly one
		// thread must be left, the one unticked before the delete.
		ListSupport.waitFor(() -> !list.progressDialog.isShowing());
		assertEquals(1, count(SingleThreadUris.CONTENT_URI, null));
		ListSupport.waitFor(() -> list.adapter.getCount() == 1);
		assertEquals("13700000003", ListSupport.row(list, 0).getConversation().getTitle());
	}
}
