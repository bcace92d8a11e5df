/*
 * On each completed query, builds a PopItem from the first row and appends it to the activity's
 * pendingMessages. Once more than one item is queued, the next and previous buttons appear. The
 * attachment type is loaded when attachmentId is positive. The conversation is looked up by thread
 * id, and onChannelSelected is called with -1.
 */
package cn.m15.isms.activity;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.view.View;

import cn.m15.isms.R;
import cn.obvira.data.Conversation;

final class PopQueryHandler extends AsyncQueryHandler {
    private PopActivity activity;

    public PopQueryHandler (PopActivity activity, ContentResolver cr) {
        super(cr);
        this.activity = activity;
    }
    
    @Override
    protected final void onQueryComplete(int token, Object cookie, Cursor cursor) {
        PopItem item = new PopItem();
        // A null or empty cursor still yields an item with zero ids and null strings, and that
        // item is queued and processed like any other.
        if (cursor != null) {
            if (cursor.moveToNext()) {
                item.messageId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                item.address = cursor.getString(cursor.getColumnIndex("address"));
                // The name is always set to the unknown label here, whatever the row holds.
                item.name = (String) activity.getResources().getText(R.string.unknown);
                item.date = PopActivity.formatTime(cursor.getLong(cursor.getColumnIndex("date")));
                item.body = cursor.getString(cursor.getColumnIndex("body"));
                // thread_id is read as an int and widened to long.
                item.threadId = cursor.getInt(cursor.getColumnIndex("thread_id"));
                item.plusType = cursor.getInt(cursor.getColumnIndex("plus_type"));
                item.attachmentId = cursor.getLong(cursor.getColumnIndex("attachment_id"));
            }
            // The cursor is closed once its first row is read; any later rows are ignored.
            cursor.close();
        }

        activity.pendingMessages.add(item);
        if (activity.pendingMessages.size() > 1) {
            activity.nextButton.setVisibility(View.VISIBLE);
            activity.previousButton.setVisibility(View.VISIBLE);
        }
        if (item.attachmentId > 0) {
            PopActivity.loadAttachmentType(activity, item);
        }
        item.conversation = Conversation.get(activity, item.threadId, false);
        PopActivity.onChannelSelected(activity, -1, item);
    }
}
