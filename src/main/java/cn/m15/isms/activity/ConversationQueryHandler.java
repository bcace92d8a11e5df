/*
 * Async query handler for the conversation screen that routes results by token. Token 1701 loads
 * the conversation cursor into the list, 1804 and 1805 confirm favorite and private updates with a
 * toast, and 1801 follows a delete by refreshing data and notifications; other tokens are ignored.
 */
package cn.m15.isms.activity;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.widget.Toast;

import cn.m15.isms.R;
import cn.obvira.data.Conversation;
import cn.m15.isms.xmpp.IChatManager;
import cn.m15.isms.transaction.MessagingNotification;

final class ConversationQueryHandler extends AsyncQueryHandler {

    public ConversationQueryHandler(ConversationActivity activity, Context context)
    {
        super(context.getContentResolver());
        this.activity = activity;
    }

    private ConversationActivity activity;

    protected void onQueryComplete(int token, Object cookie, Cursor cursor)
    {
        switch(token)
        {
        default:
            return;

        case 1701:
            // changeCursor closes the old cursor. The follow-up refresh, marking all conversations
            // seen and roster update run only once the activity is started.
            activity.adapter.changeCursor(cursor);
            if(activity.started)
            {
                ConversationActivity.refreshConversationState(activity);
                Conversation.markAllConversationsAsSeen(activity.getApplicationContext());
                if(IChatManager.sendIchat && IChatManager.connected)
                    IChatManager.getInstance().refreshRoster();
            }
            return;
        }
    }

    protected void onUpdateComplete(int token, Object cookie, int result)
    {
        switch(token)
        {
        default:
            return;

        case 1804:
            Toast.makeText(activity, R.string.update_favorite_ok, Toast.LENGTH_LONG).show();
            return;

        case 1805:
            Toast.makeText(activity, R.string.update_private_ok, Toast.LENGTH_LONG).show();
            return;
        }
    }

    protected void onDeleteComplete(int token, Object cookie, int result)
    {
        switch(token)
        {
        default:
            return;

        case 1801:
            // After a delete, conversation data is initialized again, both notifications are
            // updated, the list reloads, and message 35 goes to the activity's handler.
            Conversation.init(activity);
            MessagingNotification.nonBlockingUpdateNewMessageIndicator(activity, false, false);
            MessagingNotification.updateSendFailedNotification(activity);
            activity.reloadConversations();
            Message message = new Message();
            message.what = 35;
            activity.handler.sendMessage(message);
            return;
        }
    }
}
