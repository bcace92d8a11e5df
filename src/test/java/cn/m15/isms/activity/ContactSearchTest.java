/*
 * Tests the dial-pad search screen under Robolectric. setUp registers the providers, seeds three
 * contacts and four incoming calls at fixed ages, builds the activity and waits until its cursor
 * adapter holds the recent-call cursor. Each test presses dial keys digit by digit. The search
 * runs off the main thread, so each test then polls with ScreensSupport.waitFor until the list has
 * switched to listAdapter and queryQueue is empty, and only then reads the results. The call
 * helper writes through the content resolver, so the providers registered in setUp must already be
 * in place.
 */
package cn.m15.isms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m15.isms.R;
import cn.m15.isms.TestSupport;
import cn.m15.isms.contact.ContactItem;

import com.android.providers.contacts.CallLogProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dial-pad contact search over the contacts and call-log stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ContactSearchTest {
	/**
	 * Milliseconds in one day; the 24L makes the whole product long, so multiples such as 20 * DAY
	 * (1,728,000,000) stay long.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private final Context context = RuntimeEnvironment.getApplication();
	private SearchContactsActivity activity;

	@Before
	public void setUp() throws Exception {
		// Must come before any insert, since the contact and call-log writes below go through
		// these providers.
		TestSupport.registerHostProviders();
		TestSupport.putContact(context, 1, "Zhang San", "13800000001");
		TestSupport.putContact(context, 2, "Li Si", "13800000002");
		TestSupport.putContact(context, 3, "Wang Wu", "13800000003");
		// Dates are relative to now so the 14-day window holds on any run: with calls 1, 2, 15 and
		// 20 days back, only the call to 0001 a day ago and to 0009 two days ago fall inside,
		// giving the two rows the first test expects.
		long now = System.currentTimeMillis();
		call("13800000001", now - DAY);
		call("13800000001", now - 20 * DAY);
		call("13900000009", now - 2 * DAY);
		call("13700000007", now - 15 * DAY); // older than 14 days: not listed
		// setup() runs create, start and resume; the recent-call cursor arrives later, so the wait
		// keeps every test from reading an empty adapter.
		activity = Robolectric.buildActivity(SearchContactsActivity.class).setup().get();
		ScreensSupport.waitFor(() -> activity.cursorAdapter.getCursor() != null);
	}

	/**
	 * Writes one call-log row with type 1 for the number at the given epoch-millisecond date.
	 */
	private void call(String number, long date) {
		ContentValues v = new ContentValues();
		v.put("number", number);
		v.put("date", date);
		v.put("type", 1);
		context.getContentResolver().insert(Uri.parse("content://call_log/calls"), v);
	}

	/**
	 * Each character picks the key at index c - '0', so "942" clicks keys 9, 4 and then 2; every
	 * character must be a digit 0-9.
	 */
	private void dial(String digits) {
		int[] keys = { R.id.dial_key_0, R.id.dial_key_1, R.id.dial_key_2, R.id.dial_key_3, R.id.dial_key_4,
				R.id.dial_key_5, R.id.dial_key_6, R.id.dial_key_7, R.id.dial_key_8, R.id.dial_key_9 };
		for (int i = 0; i < digits.length(); i++)
			activity.findViewById(keys[digits.charAt(i) - '0']).performClick();
	}

	/**
	 * Builds a fresh row from the cursor adapter rather than reading an on-screen child, so it
	 * works whether or not the list has been laid out, then returns the text of the row's time
	 * field.
	 */
	private String dateOfRow(int position) {
		View row = activity.cursorAdapter.getView(position, null, activity.resultList);
		return ((TextView) row.findViewById(R.id.time_view)).getText().toString();
	}

	/**
	 * Clicks position 0, then returns the address extra of the result intent the activity sets on
	 * that click.
	 */
	private String tapFirstRow() {
		ListView list = activity.resultList;
		list.performItemClick(null, 0, 0);
		return shadowOf((Activity) activity).getResultIntent().getStringExtra("address");
	}

	@Test
	public void emptyQueryListsRecentCallsAndKeysSearchNames() throws Exception {
		assertSame(activity.cursorAdapter, activity.resultList.getAdapter());
		assertEquals("two numbers called in the last 14 days", 2, activity.cursorAdapter.getCount());
		// the newest call was a day ago, the other two days ago
		String yesterday = context.getString(R.string.yesterday);
		assertTrue(dateOfRow(0).startsWith(yesterday));
		assertFalse(dateOfRow(1).startsWith(yesterday));
		// a downward fling over the list hides the dial pad; the key beside the empty field shows it
		View pad = activity.findViewById(R.id.search_contacts_pad);
		// All three events share one down time and move y from 100 to 250 to 400 within 40 ms; the
		// visibility check after ACTION_UP shows the list took this as a downward fling.
		long t = SystemClock.uptimeMillis();
		activity.resultList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		activity.resultList.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 250, 0));
		activity.resultList.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 400, 0));
		assertEquals(View.GONE, pad.getVisibility());
		activity.findViewById(R.id.search_contacts_action).performClick();
		assertEquals(View.VISIBLE, pad.getVisibility());


		// 9-4-2 spells Z-H-A: only Zhang San
		dial("942");
		// All three conditions must hold together: the list uses listAdapter, it holds exactly one
		// row, and no query is still queued, so an earlier partial result cannot end the wait.
		ScreensSupport.waitFor(() -> activity.resultList.getAdapter() == activity.listAdapter
				&& activity.listAdapter.getCount() == 1 && activity.queryQueue.isEmpty());
		assertEquals("Zhang San", ((ContactItem) activity.listAdapter.getItem(0)).displayName);
		assertEquals("13800000001", tapFirstRow());
	}

	@Test
	public void digitsAlsoMatchInsideNumbers() throws Exception {
		// "0002" occurs only in 13800000002; the getQuery check ensures the results belong to all
		// four digits and not to a prefix such as "000", which every seeded number contains.
		dial("0002");
		ScreensSupport.waitFor(() -> activity.resultList.getAdapter() == activity.listAdapter
				&& activity.listAdapter.getCount() == 1 && activity.queryQueue.isEmpty()
				&& "0002".equals(activity.contactSearcher.getQuery()));
		ContactItem found = (ContactItem) activity.listAdapter.getItem(0);
		assertEquals("Li Si", found.displayName);
		// Pins the priority of 1 that the searcher gives this match, which comes from the number
		// alone.
		assertEquals(1, found.priority);
		// deleting the query shows the recent calls again
		for (int i = 0; i < 4; i++)
			activity.findViewById(R.id.dial_digits_delete).performClick();
		ScreensSupport.waitFor(() -> activity.resultList.getAdapter() == activity.cursorAdapter);
		assertSame(activity.cursorAdapter, activity.resultList.getAdapter());
	}

	/** The call-log stand-in, keeping the last cursor it handed out. */
	public static class KeptCallLog extends CallLogProvider {
		/**
		 * Static so the test can read the cursor after the loader returns; each query overwrites
		 * it, so only the latest is kept.
		 */
		static Cursor last;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Assigns and returns in one step, so the caller gets the same cursor the test later
			// inspects.
			return last = super.query(uri, projection, selection, args, order);
		}
	}

	@Test
	public void callLogReadAfterASearchEndedIsClosed() throws Exception {
		dial("942");
		// Waits for loadState 2, which this test treats as the search having ended, before the
		// recording provider is swapped in.
		ScreensSupport.waitFor(() -> activity.loadState == 2);
		// Registers KeptCallLog under the call_log authority; queries from here on reach it
		// instead of the provider set up in setUp.
		Robolectric.setupContentProvider(KeptCallLog.class, "call_log");
		// the loader's thread came late: the search already ended, so the cursor is not shown
		new CallLogLoader(activity, activity).run();
		assertTrue(KeptCallLog.last.isClosed());
	}

	@Test
	public void aKeyAfterAReadingsFirstLetterLooksInTheNextCharacter() throws Exception {
		// 行 reads XING, HANG or HENG: 9-9 gives the W of WANG and the X of XING, so a 2 has no A left
		// (the A of HANG is another reading of the same character)
		TestSupport.putContact(context, 4, "王行", "13800000004");
		// Rebuilt after the insert so the search screen starts with the fourth contact present.
		activity = Robolectric.buildActivity(SearchContactsActivity.class).setup().get();
		ScreensSupport.waitFor(() -> activity.cursorAdapter.getCursor() != null);
		dial("99");
		// The list must show two rows for "99" before the 2 is dialled, so any later drop in rows
		// comes from that key.
		ScreensSupport.waitFor(() -> activity.resultList.getAdapter() == activity.listAdapter
				&& activity.listAdapter.getCount() == 2 && activity.queryQueue.isEmpty()
				&& "99".equals(activity.contactSearcher.getQuery()));
		dial("2");
		// Waiting for fewer than two rows rather than for zero lets the assertion below report a
		// wrong count instead of timing out.
		ScreensSupport.waitFor(() -> activity.listAdapter.getCount() < 2 && activity.queryQueue.isEmpty());
		assertEquals(0, activity.listAdapter.getCount());
	}
}
