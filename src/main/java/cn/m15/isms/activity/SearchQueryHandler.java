/*
 * Completes an asynchronous message search. When the query returns, it shows the result count with
 * the search term, binds a ConversationSearchAdapter over the cursor and moves focus to the result
 * list. A null cursor leaves the screen unchanged.
 */
package cn.m15.isms.activity;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import cn.m15.isms.R;

final class SearchQueryHandler extends AsyncQueryHandler {

	private final String query;
	private final TextView countView;
	private final ListView resultList;
	final SearchActivity activity;

	SearchQueryHandler(SearchActivity activity, ContentResolver cr,
			TextView countView, String query, ListView list) {
		super(cr);
		this.activity = activity;
		this.countView = countView;
		this.query = query;
		this.resultList = list;
	}

	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		if (cursor == null)
			return;
		// Column indexes are looked up by name once here and handed to the adapter; a missing
		// column yields -1.
		int columnIdIndex = cursor.getColumnIndex("thread_id");
		int columnNameIndex = cursor.getColumnIndex("address");
		int columnSnippetIndex = cursor.getColumnIndex("body");
		int columnMessageIdIndex = cursor.getColumnIndex("_id");
		int count = cursor.getCount();
		// count picks the plural form and is also the first format argument, with the query
		// second.
		String searchTermCountText = activity.getResources()
				.getQuantityString(R.plurals.search_results_title, count, count, query);
		countView.setText(searchTermCountText);
		ConversationSearchAdapter searchAdapter = new ConversationSearchAdapter(
				this, activity, cursor, columnNameIndex, columnSnippetIndex,
				query, columnIdIndex, columnMessageIdIndex);
		activity.setListAdapter(searchAdapter);
		resultList.setFocusable(true);
		resultList.setFocusableInTouchMode(true);
		resultList.requestFocus();
	}
}
