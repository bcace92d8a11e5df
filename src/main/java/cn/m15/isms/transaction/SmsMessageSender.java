/*
 * Queues a text for sending by SMS. The constructor copies the destinations and takes the time
 * once, so every row queued by one sender gets the same date. sendMessage writes one row per
 * destination into the message store and then sends one ACTION_SEND_MESSAGE broadcast to
 * SmsReceiver. The radio sending happens later, in the service, row by row.
 */
package cn.m15.isms.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.ProviderHelper;

/**
 * Queues a text for each destination as a row of type 6 (queued) and plus type 1 (SMS) in the
 * message store, then asks IsmsService, through SmsReceiver, to send the queue.
 */
public class SmsMessageSender implements MessageSender {
    /** The queue's start signal, forwarded by SmsReceiver to IsmsService. */
    public static final String ACTION_SEND_MESSAGE = "com.mms.mms.transaction.SEND_MESSAGE";

    protected final Context mContext;
    protected final int mNumberOfDests;
    private final String[] mDests;
    protected final String mMessageText;
    protected final long mThreadId;
    /**
     * Taken at construction, not at send time, so a sendMessage called later still uses the
     * earlier time.
     */
    protected long mTimestamp;

    public SmsMessageSender(Context context, String[] dests, String msgText, long threadId) {
        mContext = context;
        mMessageText = msgText;
        if (dests != null) {
            mNumberOfDests = dests.length;
            mDests = new String[mNumberOfDests];
            // The array is copied, so later changes to the caller's array do not change who gets
            // the message.
            System.arraycopy(dests, 0, mDests, 0, mNumberOfDests);
        } else {
            // A null array counts as no destination, and queueMessage then throws.
            mNumberOfDests = 0;
            mDests = null;
        }
        mTimestamp = System.currentTimeMillis();
        mThreadId = threadId;
    }

    /**
     * The token plays no part in queuing; the call returns false or throws.
     */
    public boolean sendMessage(long token) throws Exception {
        return queueMessage(token);
    }

    private boolean queueMessage(long token) throws Exception {
        // Empty but non-null text is accepted; only null text or zero destinations fail.
        if (mMessageText == null || mNumberOfDests == 0) {
            throw new Exception("Null message body or dest.");
        }
        for (int i = 0; i < mNumberOfDests; i++) {
            ContentValues values = new ContentValues(9);
            values.put("address", mDests[i]);
            values.put("body", mMessageText);
            values.put("date", Long.valueOf(mTimestamp));
            values.put("read", Integer.valueOf(1));
            values.put("type", Integer.valueOf(6));
            values.put("plus_type", Integer.valueOf(1));
            values.put("status", Integer.valueOf(-1));
            values.put("attachment_id", Integer.valueOf(0));
            // A threadId of 0 or below leaves thread_id out of the row.
            if (mThreadId > 0) {
                values.put("thread_id", Long.valueOf(mThreadId));
            }
            if (ProviderHelper.insert(mContext, mContext.getContentResolver(), MessageContract.CONTENT_URI,
                    values) == null) {
                // A failed insert stops the loop: rows already queued for earlier destinations
                // stay, and no send broadcast goes out.
                throw new Exception("could not queue the message to " + mDests[i]);
            }
        }
        // One broadcast goes out after all rows, however many destinations there are.
        mContext.sendBroadcast(new Intent(ACTION_SEND_MESSAGE, null, mContext, SmsReceiver.class));
        return false;
    }
}
