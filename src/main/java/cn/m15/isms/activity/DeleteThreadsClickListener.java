/*
 * Handles the confirm button of a delete dialog: it shows dialog 2 and starts an asynchronous
 * delete with token 1801 through the given AsyncQueryHandler. The context must be a
 * ConversationActivity, or the cast fails. A threadId of -2 deletes the activity's selected
 * threads, and does nothing while leaving the dialog open when none are selected. Any other id
 * deletes that single thread.
 */
package cn.m15.isms.activity;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.DialogInterface;

import cn.obvira.data.Conversation;

public final class DeleteThreadsClickListener implements DialogInterface.OnClickListener {
    private final Context context;
    private final AsyncQueryHandler queryHandler;
    private final long threadId;

    public DeleteThreadsClickListener(long id, AsyncQueryHandler handler, Context ctx) {
        threadId = id;
        queryHandler = handler;
        context = ctx;
    }

    public final void onClick(DialogInterface dialog, int which) {
        ConversationActivity activity =(ConversationActivity) this.context;

        // -2 means: delete all selected threads
        if (threadId == -2) {
            if (activity.selectedThreadIds.size() == 0) {
                return;
            }
            activity.showDialog(2);
            Conversation.startDeleteThreads(context, queryHandler, 1801, activity.selectedThreadIds, activity.handler);
        } else {
            activity.showDialog(2);
            Conversation.startDelete(context, queryHandler, 1801, threadId);
        }
        dialog.dismiss();
    }
}
