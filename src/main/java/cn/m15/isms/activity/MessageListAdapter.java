/*
 * Cursor adapter that binds message rows to MessageListItem views through a cache of MessageItem
 * objects keyed by message id. An item is built from the cursor only on a cache miss.
 * notifyDataSetChanged empties the cache and informs the CursorListener. Content changes reach the
 * listener only while the cursor is open. Views moving to the scrap heap release their images.
 */
package cn.m15.isms.activity;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import cn.m15.isms.R;

import java.util.LinkedHashMap;

public final class MessageListAdapter extends CursorAdapter implements AbsListView.RecyclerListener {
    /**
     * MessageItem reads these columns by position, so inserting or reordering an entry shifts
     * every later field it reads.
     */
    final static String[] PROJECTION = new String[] {
        "_id", 
        "thread_id", 
        "address", 
        "body", 
        "date", 
        "plus_type", 
        "type", 
        "status", 
        "locked",  
        "attachment_id",
        "local_path",
        "mime_type",
        "resource_id",
        "thumbnail",
        "filename"
    };
    private Context context;
    private LayoutInflater inflater;
    private final LinkedHashMap messageCache;
    private CursorListener listener;

    public MessageListAdapter(Context context) {
        super(context, null);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        messageCache = new BoundedLinkedHashMap(this);
    }

    @Override
    public final void bindView(View view, Context ctx, Cursor cursor) {
        // Views of another type are left unbound, and a miss that fails to build an item leaves
        // the view as it was.
        if (view instanceof MessageListItem) {
            MessageItem item = getMessageItem(cursor.getLong(0), cursor);
            if (item != null) {
                ((MessageListItem) view).setMessage(item);
            }
        }
    }

    public final void setCursorListener(CursorListener listener) {
        this.listener = listener;
    }

    @Override
    public final void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Cached items may no longer match the changed data, so all are dropped before the
        // listener is told.
        messageCache.clear();
        if (listener != null) {
            listener.onDataChanged();
        }
    }

    @Override
    protected final void onContentChanged() {
        if (getCursor() != null && !getCursor().isClosed() && listener != null) {
            listener.onContentChanged();
        }
    }

    @Override
    public final View newView(Context ctx, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.message_list_item, parent, false);
    }
    
    public final MessageItem getMessageItem(long id, Cursor cursor) {
        MessageItem item = (MessageItem) messageCache.get(id);
        // A new item is built only when the cursor sits on a real row; otherwise a miss returns
        // null. A constructor exception is logged, and null is returned without caching anything.
        if (item == null && cursor != null && !cursor.isClosed() && !cursor.isBeforeFirst() && !cursor.isAfterLast()) {
            try {
                item = new MessageItem(context, cursor);
                messageCache.put(item.id, item);
            } catch (Exception exception) {
                Log.e("MessageListAdapter", "getCachedMessageItem: ", exception);
            }
        }
        return item;
    }
    
    @Override
    public final void onMovedToScrapHeap(View view) {
        if (!(view instanceof MessageListItem)) {
            Log.e("MessageListAdapter", "Unexpected bound view: " + view);
            return;
        }
        ((MessageListItem) view).releaseImages();
    }
}
