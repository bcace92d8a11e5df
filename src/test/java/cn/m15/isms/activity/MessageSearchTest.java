/*
 * Tests message search end to end. Three phone SMS are imported, two of which contain "lunch" in
 * different cases, and SearchActivity is started with an ACTION_SEARCH intent. The test waits for
 * two result rows and checks the count title. It then finds the row for the first message and
 * checks its bold span and its number title. Next it makes the number a contact, reloads it and
 * waits for the row to show the name. Clicking the row must start the compose screen with a thread
 * whose stored body is the matched message.
 */
package cn.m15.isms.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m15.isms.R;
import cn.m15.isms.TestSupport;
import cn.obvira.data.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Message search: the search intent lists the matching messages, named as their contacts; a result opens its thread. */
@RunWith(RobolectricTestRunner.class)
public class MessageSearchTest {

	@Test
	public void searchListsMatchesWithTheTermInBoldAndAResultOpensItsThread() {
		ListSupport.seedHost(false);
		TestSupport.putPhoneSms(ListSupport.context(), "13800000001", "Lunch at noon?", 1000, 1, 1);
		TestSupport.putPhoneSms(ListSupport.context(), "13900000002", "no plans", 2000, 1, 1);
		TestSupport.putPhoneSms(ListSupport.context(), "13900000002", "after lunch then", 3000, 2, 1);
		ListSupport.importPhoneSms();

		// The lower-case query matches both "Lunch at noon?" and "after lunch then", while "no
		// plans" stays out, so two rows are expected.
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lunch");
		final SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
		final ListView results = activity.getListView();
		ListSupport.waitFor(() -> activity.getListAdapter() != null && results.getChildCount() == 2);
		TextView count = (TextView) activity.findViewById(R.id.search_title);
		// The plural is given 2 as its quantity, then 2 and the query as format arguments.
		assertEquals(activity.getResources().getQuantityString(R.plurals.search_results_title, 2, 2, "lunch"),
				count.getText().toString());

		// Rows are found by their snippet text because the test does not rely on their order.
		View first = null;
		for (int i = 0; i < 2; i++) {
			View row = results.getChildAt(i);
			TextView snippet = (TextView) row.findViewById(R.id.ConversationSearchItem_snippet);
			if (snippet.getText().toString().equals("Lunch at noon?")) {
				first = row;
				Spanned text = (Spanned) snippet.getText();
				// The first bold span runs from 0 to 5, the five letters of "Lunch" at the start
				// of the snippet.
				StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
				assertEquals(Typeface.BOLD, bold.getStyle());
				assertEquals(0, text.getSpanStart(bold));
				assertEquals(5, text.getSpanEnd(bold));
				assertEquals("13800000001", ((TextView) row.findViewById(R.id.title)).getText().toString());
			}
		}
		// The number later becomes a contact; its refresh (as a roster change runs it) renames the row.
		final TextView name = (TextView) first.findViewById(R.id.title);
		TestSupport.putContact(ListSupport.context(), 1, "Alice", "13800000001");
		// Reloading the cached contact for the number is what updates the row; the title then
		// shows the name followed by the number in angle brackets.
		Contact.get("13800000001", false).reload();
		ListSupport.waitFor(() -> "Alice <13800000001>".equals(name.getText().toString()));
		first.performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(ComposeMessageActivity.class.getName(), open.getComponent().getClassName());
		// The thread id comes in the "thread_Id" extra; the default of 0 is used if the extra is
		// missing.
		long threadId = open.getLongExtra("thread_Id", 0);
		assertEquals("Lunch at noon?", snippetOfThread(activity, threadId));
	}

	/**
	 * Returns the body of the first message the store gives for the thread; this thread holds one
	 * message, so the order does not matter.
	 */
	private static String snippetOfThread(SearchActivity activity, long threadId) {
		android.database.Cursor c = activity.getContentResolver().query(cn.m15.isms.provider.MessageContract.CONTENT_URI,
				new String[] { "body" }, "thread_id=?", new String[] { Long.toString(threadId) }, null);
		c.moveToFirst();
		String body = c.getString(0);
		c.close();
		return body;
	}
}
