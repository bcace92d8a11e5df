/*
 * Starts message sync and status sync on new background threads and holds the column projections
 * used by the sync tasks in this package.
 */
package cn.m15.isms.provider;

import android.content.Context;
import android.os.Handler;

public final class SyncHelper {

    static final String[] PROJECTION_SMS_THREAD = new String[] { "sms_id", "sys_threadid", "thread_id" };
    static final String[] PROJECTION_ID = new String[] { "_id" };
	static final String[] PROJECTION_MESSAGE = new String[] { "_id", "thread_id", 
		"address", "date", "read", "status", 
		"type", "body", "person", 
		"reply_path_present", "service_center" };
	static final String[] PROJECTION_TYPE = new String[] { "_id", "type" };
	static final String[] PROJECTION_RECIPIENTS = new String[] { "_id", "recipient_ids" };

    /**
     * Read by startSync to skip starting a sync while one runs; nothing shown here sets it.
     */
    public static boolean isSyncing = false;

    private SyncHelper() {}

    public static void startSync(Context context, Handler handler) {
        if (!isSyncing)
            new Thread(new MessageSyncTask(context, handler)).start();
    }

    /**
     * Unlike startSync, makes no isSyncing check, so each call starts another thread.
     */
    public static void startStatusSync(Context context) {
        new Thread(new MessageStatusSyncTask(context)).start();
    }

}
