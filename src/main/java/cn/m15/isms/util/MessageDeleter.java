/*
 * Runs each message deletion on a new thread and holds the selection and projection that
 * MessageDeleteTask queries with.
 */
package cn.m15.isms.util;

import android.content.Context;

public final class MessageDeleter {
    private static String TAG = "DeleteMessage";

    static final String ID_SELECTION = new String("_id=?");
    private static final String[] ID_PROJECTION = new String[] { "_id", "sms_id" };

    /**
     * MessageDeleteTask reads only column 0 (sms_id) as the linked id; plus_type is fetched but
     * not read.
     */
    static final String[] PLUS_PROJECTION = new String[] { "sms_id", "plus_type" };

    /**
     * 在后台线程中删除指定id的消息(如果有关联的记录, 则同时删除).
     *
     * @param context
     * @param messageId
     */
    public static void deleteMessage(final Context context, final long messageId) {
        new Thread(new MessageDeleteTask(context, messageId)).start();
    }

}
