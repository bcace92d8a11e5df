package cn.m15.isms.activity;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.m15.isms.R;
import cn.m15.isms.provider.SearchContract;
import cn.obvira.data.Contact;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Message search: the term of a search intent (or the "query" extra) is looked up through the
 * provider's search path, and the results are listed with the term in bold. A result opens its
 * thread.
 */
public class SearchActivity extends ListActivity {

    /**
     * Result rows keyed by their Contact, for name updates.
     */
    Map resultMap = new HashMap();

    private SearchQueryHandler queryHandler;

    private final Contact.UpdateListener rowRenamer = new SearchContactUpdateListener(this);

    /** Updates come on the contact worker thread; the rows are renamed on the UI thread. */
    private final Contact.UpdateListener contactListener = new Contact.UpdateListener() {
        public void onUpdate(final Contact updated) {
            runOnUiThread(new Runnable() {
                public void run() {
                    rowRenamer.onUpdate(updated);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
        String query = getIntent().getStringExtra(SearchManager.QUERY);
        if (query == null) {
            query = "";
        }
        setTitle(query);
        TextView countView = (TextView) findViewById(R.id.search_title);
        queryHandler = new SearchQueryHandler(this, getContentResolver(), countView, query, getListView());
        Uri uri = SearchContract.CONTENT_URI.buildUpon().appendQueryParameter("pattern", query).build();
        queryHandler.startQuery(0, null, uri, null, null, null, null);
        Contact.addListener(contactListener);
    }

    @Override
    protected void onDestroy() {
        Contact.removeListener(contactListener);
        super.onDestroy();
    }

    /**
     * A TextView that shows a message body with every occurrence of the search term in bold.
     */
    public static class TextViewSnippet extends TextView {

        public TextViewSnippet(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setSnippet(String text, String query) {
            if (text == null) {
                text = "";
            }
            SpannableString snippet = new SpannableString(text);
            if (!TextUtils.isEmpty(query)) {
                String lowerText = text.toLowerCase(Locale.ROOT);
                String lowerQuery = query.toLowerCase(Locale.ROOT);
                int start = lowerText.indexOf(lowerQuery);
                while (start >= 0) {
                    snippet.setSpan(new StyleSpan(Typeface.BOLD), start, start + lowerQuery.length(), 0);
                    start = lowerText.indexOf(lowerQuery, start + lowerQuery.length());
                }
            }
            setText(snippet);
        }
    }
}
