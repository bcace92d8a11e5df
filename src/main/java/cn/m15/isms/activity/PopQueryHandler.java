package cn.m15.isms.activity;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.view.View;

import cn.m15.isms.R;
import cn.obvira.data.Conversation;

/**
 * Builds one PopItem from the first row of a finished query and shows it.
 */
final class PopQueryHandler extends AsyncQueryHandler {
    private PopActivity activity;

    public PopQueryHandler (PopActivity activity, ContentResolver cr) {
        super(cr);
        this.activity = activity;
    }
    
    @Override
    protected final void onQueryComplete(int i, Object o, Cursor cur) {
        // An item is added and shown even when the cursor is null or empty; it then keeps default
        // field values.
        PopItem item = new PopItem();
        if (cur != null) {
            if (cur.moveToNext()) {
                item.messageId = cur.getLong(cur.getColumnIndexOrThrow("_id"));
                item.address = cur.getString(cur.getColumnIndex("address"));
                item.name = (String) activity.getResources().getText(R.string.unknown);
                item.date = PopActivity.formatTime(cur.getLong(cur.getColumnIndex("date")));
                item.body = cur.getString(cur.getColumnIndex("body"));
                item.threadId = cur.getInt(cur.getColumnIndex("thread_id"));
                item.plusType = cur.getInt(cur.getColumnIndex("plus_type"));
                item.attachmentId = cur.getLong(cur.getColumnIndex("attachment_id"));
            }
            // The cursor is closed here after the first row is read.
            cur.close();
        }

        activity.pendingMessages.add(item);
        // Navigation buttons appear once more than one message is pending.
        if (activity.pendingMessages.size() > 1) {
            activity.nextButton.setVisibility(View.VISIBLE);
            activity.previousButton.setVisibility(View.VISIBLE);
        }
        // Only a positive attachment id triggers loading.
        if (item.attachmentId > 0) {
            PopActivity.loadAttachmentType(activity, item);
        }
        item.conversation = Conversation.get(activity, item.threadId, false);
        PopActivity.onChannelSelected(activity, -1, item);
    }
}
