/*
 * Receives completed asynchronous queries and deletes for ComposeMessageActivity. A finished
 * message-list query swaps the adapter's cursor, may show the recipients editor, and calls
 * blockMarkAsRead(false) on the conversation. A finished delete with token 1801 or 9700 posts
 * message 35 to the activity's UI handler and refreshes both notifications. Token 1801 also
 * discards the working message, re-initialises Conversation, posts message 35 again and finishes
 * the activity.
 */
package cn.m15.isms.activity;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Message;

import cn.obvira.data.Conversation;
import cn.m15.isms.transaction.MessagingNotification;

final class ComposeQueryHandler extends AsyncQueryHandler {
    private ComposeMessageActivity activity;
    
    public ComposeQueryHandler(ComposeMessageActivity activity, ContentResolver cr) {
        super(cr);
        this.activity = activity;
    }

    @Override
    protected final void onQueryComplete(int token, Object cookie, Cursor cursor) {
        switch (token) {
            case ComposeMessageActivity.MESSAGE_LIST_QUERY_TOKEN:
                if(activity.messageAdapter != null) {
                    activity.messageAdapter.changeCursor(cursor);
                    // The recipients editor is shown only for an empty list while the editor is
                    // hidden and no send is pending.
                    if (cursor.getCount() == 0 && !activity.isRecipientsEditorVisible()
                            && !activity.sendPending) {
                        activity.showRecipientsEditor();
                    }
                    activity.conversation.blockMarkAsRead(false);
                }
            // Other tokens are ignored, and the list-query case falls through to here as well.
            default:
                return;
        }
    }

    @Override
    protected final void onDeleteComplete(int token, Object cookie, int result) {
        switch (token) {
            case 1801:
            case 9700:
                Message msg = new Message();
                msg.what = 35;
                activity.uiHandler.sendMessage(msg);
                MessagingNotification.nonBlockingUpdateNewMessageIndicator(activity, false, false);
                activity.updateFailedNotification();
                // Token 9700 stops after the shared refresh; only 1801 goes on to tear down the
                // screen.
                if(token != 1801) {
                    return;
                }
                activity.workingMessage.discard();
                Conversation.init(activity);
                // A fresh Message is used because one already passed to sendMessage belongs to the
                // handler's queue and must not be sent again.
                Message msg1 = new Message();
                msg1.what = 35;
                activity.uiHandler.sendMessage(msg1);
                activity.finish();
                break;
        }
    }
}
