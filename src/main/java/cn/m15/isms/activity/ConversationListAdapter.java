/*
 * Cursor adapter for the conversation list that inflates conversation_list_item rows and binds
 * each to a Conversation read from the cursor, along with the shared photo cache. It pauses that
 * cache during flings and resumes it otherwise, unregisters listeners on rows sent to the scrap
 * heap, and forwards content changes to a DataChangeListener instead of the default requery.
 */
package cn.m15.isms.activity;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import cn.m15.isms.R;
import cn.obvira.data.Conversation;

public final class ConversationListAdapter extends CursorAdapter
        implements AbsListView.OnScrollListener,
        AbsListView.RecyclerListener {
    private final LayoutInflater inflater;
    private ContactPhotoCache photoLoader = null;
    private DataChangeListener contentListener;

    public ConversationListAdapter(Context context)
    {
        // Starts with no cursor and auto-requery off; rows appear only once a cursor is supplied.
        super(context, null, false);
        this.inflater = LayoutInflater.from(context);
    }

    public final void setPhotoLoader(ContactPhotoCache loader)
    {
        photoLoader = loader;
    }

    public final void bindView(View view, Context context, Cursor cursor) {
        // Rows that are not a ConversationListItem are left unbound.
        if(view instanceof ConversationListItem){
            ConversationListItem item = (ConversationListItem) view;
            Conversation conversation = Conversation.from(context, cursor);
            // The photo cache is passed as set by setPhotoLoader and is null until that call.
            item.bind(new ConversationItemData(conversation), this.photoLoader);
        }

    }

    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        return this.inflater.inflate(R.layout.conversation_list_item, parent, false);
    }

    public final void onMovedToScrapHeap(View view) {
        if(view instanceof ConversationListItem){
            ConversationListItem item = (ConversationListItem) view;
            item.unregisterListeners();
        }
    }

    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        // A fling pauses the photo cache so requests only queue; any other scroll state resumes it
        // and loads what queued.
        if(photoLoader != null)
        {
            if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
            {
                photoLoader.pause();
            } else
            {
                photoLoader.resume();
            }
        }
    }

    public final void setContentListener(DataChangeListener listener) {
        this.contentListener = listener;
    }

    /**
     * Without a listener, content changes are ignored.
     */
    protected final void onContentChanged() {
        if(this.contentListener != null)
        {
            this.contentListener.onDataChanged();
        }
    }

}
