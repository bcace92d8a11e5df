package cn.m15.isms.transaction;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import java.util.ArrayList;

import cn.m15.isms.provider.MessageColumns;

/**
 * Sends one queued row through the radio. The row moves to the outbox (4); each part's sent
 * result comes back to SmsReceiver as MESSAGE_SENT with the row's uri, the last part carrying
 * SendNextMsg so that the service goes on with the queue.
 */
public class SmsSingleRecipientSender extends SmsMessageSender {
    public static final String ACTION_MESSAGE_SENT = "com.android.mms.transaction.MESSAGE_SENT";

    private final boolean mRequestDeliveryReport;
    private final String mDest;
    private final Uri mUri;

    public SmsSingleRecipientSender(Context context, String dest, String msgText, long threadId,
            boolean requestDeliveryReport, Uri uri) {
        super(context, null, msgText, threadId);
        mRequestDeliveryReport = requestDeliveryReport;
        mDest = dest;
        mUri = uri;
    }

    public boolean sendMessage(long token) throws Exception {
        if (mMessageText == null || mDest == null) {
            throw new Exception("Null message body or destination.");
        }
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> messages = smsManager.divideMessage(mMessageText);
        int messageCount = messages.size();
        if (messageCount == 0) {
            throw new Exception("SmsSingleRecipientSender.sendMessage: divideMessage returned empty messages.");
        }
        if (!MessageColumns.moveMessage(mContext, mUri, 4, 0)) {
            throw new Exception("SmsSingleRecipientSender.sendMessage: couldn't move message to outbox: " + mUri);
        }
        ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(messageCount);
        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messageCount);
        for (int i = 0; i < messageCount; i++) {
            // No receiver of delivery reports exists, so none is asked for.
            deliveryIntents.add(null);
            Intent intent = new Intent(ACTION_MESSAGE_SENT, mUri, mContext, SmsReceiver.class);
            boolean last = i == messageCount - 1;
            if (last) {
                intent.putExtra("SendNextMsg", true);
            }
            sentIntents.add(PendingIntent.getBroadcast(mContext, last ? 1 : 0, intent, 0));
        }
        try {
            smsManager.sendMultipartTextMessage(mDest, null, messages, sentIntents, deliveryIntents);
        } catch (Exception ex) {
            throw new Exception("SmsSingleRecipientSender.sendMessage: caught " + ex + " from SmsManager.sendMultipartTextMessage()");
        }
        return false;
    }
}
