/*
 * Sends a reply typed in the pop-up. For plus types other than 3 and 4 it hands the text to
 * SmsMessageSender, which queues it for the send service; a failure there is only logged. For
 * types 3 and 4 it writes the row into the message store itself, stamped with the current time.
 * For type 3 it also registers the row with MessageResender, which keeps it until a receipt
 * arrives. It then broadcasts PlusManager's send action for the type, carrying the new row's id.
 */
package cn.m15.isms.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.m15.isms.IsmsApp;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.ProviderHelper;
import cn.m15.isms.util.PlusManager;
import cn.m15.isms.xmpp.MessageResender;

/**
 * Sends the reply typed in the pop-up: by SMS, or on the plus channel (3 chat, 4 Fetion) the
 * message came from, the way the compose screen sends a text.
 */
public final class PopSender {
    private PopSender() {
    }

    public static void popReplayMessage(String address, String body, int plusType, long threadId) {
        Context context = IsmsApp.getInstance();
        // Any plusType other than 3 or 4, for example 0 or 1, goes out by SMS.
        if (plusType != 3 && plusType != 4) {
            try {
                new SmsMessageSender(context, new String[] { address }, body, threadId).sendMessage(threadId);
            } catch (Exception e) {
                Log.e("PopSender", "Failed to send SMS message, threadId=" + threadId, e);
            }
            return;
        }
        long time = System.currentTimeMillis();
        ContentValues values = new ContentValues(8);
        values.put("date", Long.valueOf(time));
        values.put("read", Integer.valueOf(1));
        values.put("address", address);
        values.put("body", body);
        values.put("thread_id", Long.valueOf(threadId));
        // Chat rows (plus type 3) are stored as type 4, the outbox type, and Fetion rows (plus
        // type 4) as type 6, the queued type.
        values.put("type", Integer.valueOf(plusType == 3 ? 4 : 6));
        values.put("plus_type", Integer.valueOf(plusType));
        Uri uri = ProviderHelper.insert(context, context.getContentResolver(), MessageContract.CONTENT_URI, values);
        if (uri == null) {
            return;
        }
        // The row id is the last segment of the returned uri; the send action's receiver gets it
        // as extra messageId.
        long messageId = Long.parseLong(uri.getLastPathSegment());
        if (plusType == 3) {
            MessageResender.getInstance().addPending(messageId, address, body, time);
        }
        String name = PlusManager.getInstance().getSendAction(plusType);
        // When PlusManager gives no action for this type, no broadcast goes out and the row stays
        // as inserted.
        if (!TextUtils.isEmpty(name)) {
            Intent intent = new Intent(name);
            intent.putExtra("messageId", messageId);
            context.sendBroadcast(intent);
        }
    }
}
