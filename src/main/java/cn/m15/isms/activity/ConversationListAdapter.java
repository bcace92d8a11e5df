package cn.m15.isms.activity;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import cn.obvira.data.Conversation;

/**
 * Cursor adapter for the conversation list. It also pauses photo loading during flings and
 * releases the listeners of recycled rows.
 */
public final class ConversationListAdapter extends CursorAdapter
        implements AbsListView.OnScrollListener,
        AbsListView.RecyclerListener {
    private final LayoutInflater inflater;
    private ContactPhotoCache photoLoader = null;
    private DataChangeListener contentListener;

    public ConversationListAdapter(Context paramContext)
    {
        // No initial cursor. autoRequery is false, so data changes reach onContentChanged instead
        // of causing a requery.
        super(paramContext, null, false);
        this.inflater = LayoutInflater.from(paramContext);
    }

    public final void setPhotoLoader(ContactPhotoCache contactphotoloader2)
    {
        photoLoader = contactphotoloader2;
    }

    public final void bindView(View view, Context paramContext, Cursor paramCursor) {
        // Rows that are not ConversationListItem are left unbound.
        if(view instanceof ConversationListItem){
            ConversationListItem localConversationListItem = (ConversationListItem) view;
            Conversation localConversation = Conversation.from(paramContext, paramCursor);
            localConversationListItem.bind(new ConversationItemData(localConversation), this.photoLoader);
        }

    }

    public final View newView(Context paramContext, Cursor paramCursor, ViewGroup paramViewGroup) {
        View localView = this.inflater.inflate(2130903051, paramViewGroup, false);
        return localView;
    }

    public final void onMovedToScrapHeap(View view) {
        if(view instanceof ConversationListItem){
            ConversationListItem localConversationListItem = (ConversationListItem) view;
            // Recycled rows drop their listeners so off-screen items stop receiving updates.
            localConversationListItem.unregisterListeners();
        }
    }

    public final void onScroll(AbsListView paramAbsListView, int paramInt1, int paramInt2, int paramInt3) {
    }

    public final void onScrollStateChanged(AbsListView paramAbsListView, int paramInt) {
        if(photoLoader != null)
        {
            // Loading pauses only during a fling. Idle or touch scrolling resumes it, which also
            // requests pending photos.
            if(paramInt == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
            {
                photoLoader.pause();
            } else
            {
                photoLoader.resume();
            }
        }
    }

    public final void setContentListener(DataChangeListener datachangelistener) {
        this.contentListener = datachangelistener;
    }

    protected final void onContentChanged() {
        // With no listener set, content changes are ignored.
        if(this.contentListener != null)
        {
            this.contentListener.onDataChanged();
        }
    }

}
