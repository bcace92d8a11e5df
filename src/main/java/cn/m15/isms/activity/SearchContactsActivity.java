package cn.m15.isms.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.CallLog;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.m15.isms.R;
import cn.m15.isms.contact.ContactItem;
import cn.m15.isms.contact.ContactManager;
import cn.m15.isms.contact.Searcher;

/**
 * Dial-pad contact search. With an empty query it lists the calls of the last 14 days; typed
 * letters and digits search the contacts by the pinyin of their names (a digit stands for its
 * key's letters) and digits also by number. Tapping a row returns its number as extra "address".
 */
public class SearchContactsActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	/**
	 * Call-log columns: 1 cached name, 2 number, 4 date, 5 the number's call count (rows are
	 * grouped by number).
	 */
	static final String[] PROJECTION = { CallLog.Calls._ID, CallLog.Calls.CACHED_NAME,
			CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, "count(*)" };

	private static final int RESULT_ADDRESS = 19;

	/** letters of the dial-pad keys 0 to 9 */
	private static final String[] KEY_LETTERS = { "", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS",
			"TUV", "WXYZ" };

	/** Set from the compose screen's preferences: a tone and a short vibration per key. */
	static boolean toneEnabled;
	static boolean vibrateEnabled;

	ContactManager contactSource;
	/** 0 while contacts load, 1 until the first search ends, then 2 */
	int loadState;
	Handler uiHandler;
	ListView resultList;
	SearchContactsCursorAdapter cursorAdapter;
	ContactListAdapter listAdapter;
	ContactPhotoCache photoLoader;
	/** the list's last scroll state */
	int listScrollState;
	Integer matchedColor = Integer.valueOf(0xFFFF6600);
	Searcher contactSearcher;
	Object highlightSpan;
	/** queries typed while a search runs or before the contacts are loaded; the newest counts */
	List queryQueue = new ArrayList();

	private ArrayList searchWords = new ArrayList();
	private ArrayList results = new ArrayList();
	private boolean searching;
	private EditText queryInput;
	private ImageButton actionButton;
	private TextView emptyView;
	private View searchPanel;
	private ToneGenerator toneGenerator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_contacts);

		queryInput = (EditText) findViewById(R.id.search_contacts_input);
		actionButton = (ImageButton) findViewById(R.id.search_contacts_action);
		emptyView = (TextView) findViewById(R.id.search_contacts_empty);
		resultList = (ListView) findViewById(R.id.search_contacts_list);
		searchPanel = findViewById(R.id.search_contacts_pad);

		uiHandler = new SearchHandler(this);
		contactSource = new ContactManager();
		contactSearcher = new Searcher(uiHandler);
		photoLoader = new ContactPhotoCache(this);
		highlightSpan = new ForegroundColorSpan(matchedColor.intValue());
		cursorAdapter = new SearchContactsCursorAdapter(this, this);
		listAdapter = new ContactListAdapter(this, this);

		resultList.setOnItemClickListener(this);
		resultList.setOnScrollListener(this);
		resultList.setOnTouchListener(new SearchTouchListener(this));
		queryInput.addTextChangedListener(new SearchContactsWatcher(this));
		actionButton.setOnClickListener(this);
		setIconResource(R.drawable.dial_num_pound);

		int[] keys = { R.id.dial_key_0, R.id.dial_key_1, R.id.dial_key_2, R.id.dial_key_3,
				R.id.dial_key_4, R.id.dial_key_5, R.id.dial_key_6, R.id.dial_key_7,
				R.id.dial_key_8, R.id.dial_key_9, R.id.dial_key_star, R.id.dial_key_pound,
				R.id.dial_digits_delete };
		for (int i = 0; i < keys.length; i++)
			findViewById(keys[i]).setOnClickListener(this);

		if (toneEnabled) {
			try {
				toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
			} catch (RuntimeException e) {
				toneGenerator = null;
			}
		}

		loadState = 0;
		// IndexLoader sends message 20 to uiHandler once the contacts are loaded.
		contactSource.loadContacts(this, uiHandler, 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		photoLoader.resume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cursorAdapter.changeCursor(null);
		photoLoader.stop();
		if (toneGenerator != null)
			toneGenerator.release();
	}

	/** Message 20: the contacts are loaded; the results of an earlier search are dropped. */
	static void clearResults(SearchContactsActivity activity) {
		activity.listAdapter.clear();
		activity.results.clear();
	}

	/** Reads the call log off the UI thread, then runs a query typed while loading. */
	static void startQuery(SearchContactsActivity activity, Context context) {
		new Thread(new CallLogLoader(activity, context)).start();
		if (activity.queryQueue.size() > 0)
			activity.processQueue();
	}

	/** Message 21: a search pass ended; its results are shown. */
	static void processResults(SearchContactsActivity activity) {
		activity.searching = false;
		String query = activity.contactSearcher.getQuery();
		ContactListAdapter adapter = activity.listAdapter;
		adapter.setNotifyOnChange(false);
		adapter.clear();
		ArrayList found = activity.results;
		for (int i = 0, size = found.size(); i < size; i++) {
			ContactItem contact = (ContactItem) found.get(i);
			contact.priority = 0;
			adapter.add(contact);
		}
		// Digits also match inside the numbers; such rows are highlighted in the number.
		if (!TextUtils.isEmpty(query) && TextUtils.isDigitsOnly(query)) {
			ArrayList contacts = activity.contactSource.getContacts();
			for (int i = 0, size = contacts.size(); i < size; i++) {
				ContactItem contact = (ContactItem) contacts.get(i);
				if (!found.contains(contact) && contact.getNumber().indexOf(query) != -1) {
					contact.priority = 1;
					adapter.add(contact);
				}
			}
		}
		adapter.notifyDataSetChanged();
		if (activity.queryInput.getText().length() > 0
				&& activity.resultList.getAdapter() != adapter)
			activity.resultList.setAdapter(adapter);
	}

	/** The empty hint shows when a search found nothing. */
	static void showEmptyResults(SearchContactsActivity activity) {
		boolean empty = activity.resultList.getAdapter() == activity.listAdapter
				&& activity.listAdapter.getCount() == 0;
		activity.emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
	}

	/** Called for every edit of the query field. */
	final void filterContacts(String query) {
		queryQueue.add(query);
		// A search pass or the contact load is running: the pass that ends runs the queue.
		if (!searching && loadState != 0)
			processQueue();
	}

	/**
	 * Runs one search pass towards the newest queued query. The searcher takes one word a
	 * pass, so a query that extends the last one costs one pass; any other query starts over
	 * and is queued again until all of its words are in.
	 */
	final void processQueue() {
		String query = (String) queryQueue.get(queryQueue.size() - 1);
		queryQueue.clear();
		String done = contactSearcher.getQuery();
		if (done == null || !query.startsWith(done) || searchWords.size() != done.length()) {
			contactSearcher.reset();
			searchWords = new ArrayList();
			done = "";
		}
		if (query.length() == 0) {
			// an empty query shows the recent calls again
			listAdapter.clear();
			emptyView.setVisibility(View.GONE);
			resultList.setAdapter(cursorAdapter);
			return;
		}
		if (done.length() == query.length()) {
			processResults(this);
			showEmptyResults(this);
			return;
		}
		searchWords.add(wordFor(query.charAt(done.length())));
		String next = query.substring(0, done.length() + 1);
		if (next.length() < query.length())
			queryQueue.add(query);
		contactSearcher.setWords(searchWords);
		contactSearcher.setQuery(next);
		contactSearcher.setItems(contactSource.getContacts(), results);
		searching = true;
		contactSearcher.startSearch();
	}

	/** A digit stands for itself and its key's letters; other characters for themselves. */
	private static String wordFor(char c) {
		if (c >= '0' && c <= '9')
			return c + KEY_LETTERS[c - '0'];
		return String.valueOf(Character.toUpperCase(c));
	}

	final void setIconResource(int resId) {
		actionButton.setImageResource(resId);
	}

	final void setSearchPanelVisible(boolean visible) {
		searchPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.search_contacts_action) {
			String typed = queryInput.getText().toString();
			if (typed.length() == 0) {
				setSearchPanelVisible(true);
			} else {
				// the typed number itself
				returnAddress(typed);
			}
			return;
		}
		keyFeedback();
		if (id == R.id.dial_digits_delete) {
			int length = queryInput.getText().length();
			if (length > 0)
				queryInput.getText().delete(length - 1, length);
			return;
		}
		queryInput.getText().append(((Button) v).getText());
	}

	private void keyFeedback() {
		if (toneGenerator != null)
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_1, 100);
		if (vibrateEnabled) {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null)
				vibrator.vibrate(30);
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		Object item = parent.getAdapter().getItem(position);
		if (item instanceof Cursor) {
			returnAddress(((Cursor) item).getString(2));
		} else if (item instanceof ContactItem) {
			returnAddress(((ContactItem) item).getNumber());
		}
	}

	private void returnAddress(String address) {
		Intent intent = new Intent();
		intent.putExtra("address", address);
		setResult(RESULT_ADDRESS, intent);
		finish();
	}

	public void onScroll(AbsListView view, int first, int visible, int total) {
	}

	/** Hands the scroll state to the adapter that is shown. */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		ListAdapter adapter = resultList.getAdapter();
		if (adapter == listAdapter)
			listAdapter.onScrollStateChanged(view, scrollState);
		else if (adapter == cursorAdapter)
			cursorAdapter.onScrollStateChanged(view, scrollState);
	}
}
