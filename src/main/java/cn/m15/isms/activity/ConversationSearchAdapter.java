/*
 * Binds conversation search results from a cursor whose column indexes are passed to the
 * constructor. Each row shows the name and number resolved from the address column, plus a snippet
 * in which TextViewSnippet marks the query. Each row also gets a click listener that opens its
 * thread with the query and the message date. Resolved contacts are recorded in the search
 * activity's resultMap against their title view.
 */
package cn.m15.isms.activity;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import cn.m15.isms.R;
import cn.obvira.data.Contact;

final class ConversationSearchAdapter extends CursorAdapter {
    private final int nameColumn;
    private final int snippetColumn;
    private final String query;
    private final int idColumn;
    private final int dateColumn;
    final SearchQueryHandler owner;

    ConversationSearchAdapter(SearchQueryHandler queryHandler, Context context, Cursor cursor,
            int nameColumn, int snippetColumn, String query, int idColumn, int dateColumn) {
        // Passing false turns off automatic requery when the data changes.
        super(context, cursor, false);
        this.owner = queryHandler;
        this.nameColumn = nameColumn;
        this.snippetColumn = snippetColumn;
        this.query = query;
        this.idColumn = idColumn;
        this.dateColumn = dateColumn;
    }

    public final void bindView(View view, Context context, Cursor cursor) {
        TextView textView = (TextView) view.findViewById(R.id.title);
        SearchActivity.TextViewSnippet textViewSnippet =
                (SearchActivity.TextViewSnippet) view.findViewById(R.id.ConversationSearchItem_snippet);
        String address = cursor.getString(this.nameColumn);
        Contact contact = null;
        if (address != null) {
            contact = Contact.get(address, false);
        }
        // A null address, or an address that resolves to no contact, leaves the title empty and
        // adds nothing to resultMap.
        textView.setText(contact != null ? contact.getNameAndNumber() : "");
        if (contact != null)
            this.owner.activity.resultMap.put(contact, textView);
        textViewSnippet.setSnippet(cursor.getString(this.snippetColumn), this.query);
        long threadId = cursor.getLong(this.idColumn);
        long date = cursor.getLong(this.dateColumn);
        // A new listener is created on each bind, so a recycled view carries the current row's
        // thread id and date.
        view.setOnClickListener(new ConversationOpenClickListener(this, threadId, this.query, date));
    }

    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.conversation_search_list_item, parent, false);
    }
}
