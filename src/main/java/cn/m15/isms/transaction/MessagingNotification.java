/*
 * Queries the app message store and builds or cancels two notifications, each under a fixed id:
 * one for unread incoming messages and one for failed sends. Both queries share one projection, so
 * column 0 is always the thread id that sameThread compares and threadIntent turns into a compose
 * or list screen. nonBlockingUpdateNewMessageIndicator runs the blocking update on a fresh thread,
 * and blockingUpdateAllNotifications refreshes both notifications silently. Sounds come from
 * ringUri, read from default shared preferences.
 */
package cn.m15.isms.transaction;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;

import cn.m15.isms.R;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.ProviderHelper;
import cn.m15.isms.provider.SingleThreadUris;
import cn.m15.isms.util.NumberUtils;

/**
 * The status-bar notifications of the message store: unread incoming messages (type 1, read 0)
 * and messages that could not be sent (type 5). Sounds follow the ring settings of the
 * notification screens; "notification_switch" turns the new-message notification off.
 */
public class MessagingNotification {
    /**
     * Fixed ids let each later call replace or cancel the same notification instead of adding
     * another.
     */
    public static final int NEW_MESSAGE_NOTIFICATION_ID = 123;
    public static final int MESSAGE_FAILED_NOTIFICATION_ID = 789;
    /** Set on the intent of the send-failed notification. */
    public static final String EXTRA_UNDELIVERED = "undelivered_flag";

    /**
     * Column order is relied on: 0 thread_id, 1 address, 2 body, 3 date are read by index below.
     */
    private static final String[] PROJECTION = { "thread_id", "address", "body", "date" };
    private static final String UNREAD_SELECTION = "type=? and read=?";
    /**
     * Bound in order to type=? and read=?, selecting incoming (1) unread (0) rows.
     */
    private static final String[] UNREAD_ARGS = { "1", "0" };
    private static final String FAILED_SELECTION = "type=?";
    private static final String[] FAILED_ARGS = { "5" };

    private static Context appContext;

    private MessagingNotification() {
    }

    public static void init(Context context) {
        // The application context outlives any activity or service that passes itself in.
        appContext = context.getApplicationContext();
    }

    public static boolean isFailedToDeliver(Intent intent) {
        // False for a null intent or for one without the extra.
        return intent != null && intent.getBooleanExtra(EXTRA_UNDELIVERED, false);
    }

    public static void cancelNotification(Context context, int notificationId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
    }

    public static void nonBlockingUpdateNewMessageIndicator(final Context context, final boolean isNew,
            final boolean isStatusMessage) {
        // Returns at once; each call starts its own named thread, so a caller on the main thread
        // does not wait for the query.
        new Thread(new Runnable() {
            public void run() {
                blockingUpdateNewMessageIndicator(context, isNew, isStatusMessage);
            }
        }, "updateNewMessageIndicator").start();
    }

    /**
     * Shows the unread incoming messages: the newest one's sender and text, or their count when
     * there are several. isNew plays the message ring.
     */
    public static void blockingUpdateNewMessageIndicator(Context context, boolean isNew, boolean isStatusMessage) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Newest first, so row 0 supplies the sender, text and time shown when there is a single
        // message.
        Cursor c = ProviderHelper.query(context, context.getContentResolver(), MessageContract.CONTENT_URI,
                PROJECTION, UNREAD_SELECTION, UNREAD_ARGS, "date desc");
        int count = 0;
        long threadId = 0;
        String address = null;
        String body = null;
        long date = 0;
        if (c != null) {
            try {
                count = c.getCount();
                if (c.moveToFirst()) {
                    // sameThread moves the cursor past the rows it checks, so it is moved back to
                    // the first row before the newest message is read.
                    threadId = sameThread(c);
                    c.moveToFirst();
                    address = c.getString(1);
                    body = c.getString(2);
                    date = c.getLong(3);
                }
            } finally {
                c.close();
            }
        }
        // Cancels on an empty result and also when the switch is off, so turning the switch off
        // removes a showing notification at the next update. A failed query leaves count at 0 and
        // cancels too.
        if (count == 0 || !prefs.getBoolean("notification_switch", true)) {
            cancelNotification(context, NEW_MESSAGE_NOTIFICATION_ID);
            return;
        }
        String title;
        String text;
        // Example: 3 unread rows give the multiple title and the format string filled with "3",
        // while 1 row shows its sender and body.
        if (count == 1) {
            title = NumberUtils.stripSipUri(address);
            text = body;
        } else {
            title = context.getString(R.string.notification_multiple_title);
            text = String.format(context.getString(R.string.notification_multiple), Integer.toString(count));
        }
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.state_notify_msg)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(date)
                .setNumber(count)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, threadIntent(context, threadId),
                        PendingIntent.FLAG_UPDATE_CURRENT));
        // Only a new arrival gets a ticker and sound; plain refreshes update silently.
        if (isNew) {
            builder.setTicker(title + ": " + text);
            builder.setSound(ringUri(prefs, "ring_type", "system_ring", "music_llist"));
        }
        notify(context, NEW_MESSAGE_NOTIFICATION_ID, builder.getNotification());
    }

    public static void blockingUpdateAllNotifications(Context context) {
        // isNew false, so nothing rings.
        blockingUpdateNewMessageIndicator(context, false, false);
        updateSendFailedNotification(context);
    }

    /** Shows or removes the send-failed notification, without sound. */
    public static void updateSendFailedNotification(Context context) {
        // A failed query counts as 0, so the notification is removed.
        if (getUndeliveredMessageCount(context, null) < 1) {
            cancelNotification(context, MESSAGE_FAILED_NOTIFICATION_ID);
        } else {
            notifySendFailed(context, false);
        }
    }

    /** Removes the send-failed notification when all the failed messages are in threadId. */
    public static void updateSendFailedNotificationForThread(Context context, long threadId) {
        long[] failedThread = { 0 };
        // Example: failed messages only in thread 7 and threadId 7 cancel it; if they span
        // threads, failedThread[0] is 0 and nothing is cancelled.
        if (getUndeliveredMessageCount(context, failedThread) > 0 && failedThread[0] != 0
                && failedThread[0] == threadId) {
            cancelNotification(context, MESSAGE_FAILED_NOTIFICATION_ID);
        }
    }

    /**
     * Tells of the failed messages; they open their thread (flagged so that the compose screen
     * clears this notification) or, when in several threads, the conversation list. isNew plays
     * the send-failed ring.
     */
    public static void notifySendFailed(Context context, boolean isNew) {
        long[] failedThread = { 0 };
        int count = getUndeliveredMessageCount(context, failedThread);
        if (count < 1) {
            return;
        }
        String title;
        String text;
        if (count == 1) {
            title = context.getString(R.string.message_send_failed_title);
            text = context.getString(R.string.message_failed_body);
        } else {
            title = context.getString(R.string.notification_failed_multiple_title);
            text = String.format(context.getString(R.string.notification_failed_multiple), Integer.toString(count));
        }
        // failedThread[0] of 0 (several threads) opens the conversation list; the flag is added in
        // either case.
        Intent intent = threadIntent(context, failedThread[0]);
        intent.putExtra(EXTRA_UNDELIVERED, true);
        // Request code 1, against 0 for the new-message intent, keeps the two PendingIntents
        // apart, so FLAG_UPDATE_CURRENT on one does not overwrite the other's extras.
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.stat_notify_sms_failed)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        if (isNew) {
            builder.setTicker(title);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The settings keys are used exactly as spelled here; changing them loses any stored
            // choice.
            builder.setSound(ringUri(prefs, "fialed_ring_type", "system_failed_ring", "music_failed_list"));
        }
        notify(context, MESSAGE_FAILED_NOTIFICATION_ID, builder.getNotification());
    }

    /**
     * Counts the failed messages; threadIdResult[0] gets their thread when they are all in one,
     * else 0.
     */
    private static int getUndeliveredMessageCount(Context context, long[] threadIdResult) {
        Cursor c = ProviderHelper.query(context, context.getContentResolver(), MessageContract.CONTENT_URI,
                PROJECTION, FAILED_SELECTION, FAILED_ARGS, null);
        if (c == null) {
            return 0;
        }
        try {
            int count = c.getCount();
            if (threadIdResult != null) {
                // An empty cursor gives 0, so callers never see a thread when there is nothing
                // failed.
                threadIdResult[0] = c.moveToFirst() ? sameThread(c) : 0;
            }
            return count;
        } finally {
            c.close();
        }
    }

    /** The thread of all rows of c (column 0), or 0 when they are in several. */
    private static long sameThread(Cursor c) {
        // Precondition: c sits on a row. When all rows match, the cursor ends past the last one;
        // otherwise it stops on the first differing row.
        long threadId = c.getLong(0);
        while (c.moveToNext()) {
            if (c.getLong(0) != threadId) {
                return 0;
            }
        }
        return threadId;
    }

    /** The compose screen of threadId, or the conversation list when threadId is 0. */
    private static Intent threadIntent(Context context, long threadId) {
        Intent intent = new Intent();
        // Ids of 0 or less fall to the conversation list.
        if (threadId > 0) {
            intent.setClassName(context, "cn.m15.isms.activity.ComposeMessageActivity");
            intent.setData(ContentUris.withAppendedId(SingleThreadUris.CONTENT_URI, threadId));
            intent.putExtra("thread_Id", threadId);
        } else {
            intent.setClassName(context, "cn.m15.isms.activity.ConversationActivity");
        }
        // NEW_TASK lets the screen start outside an activity; SINGLE_TOP with CLEAR_TOP brings
        // back an existing screen of that class instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /** The chosen system ring, or the chosen music file, by the settings' keys. */
    private static Uri ringUri(SharedPreferences prefs, String typeKey, String systemKey, String musicKey) {
        // typeKey defaults to true, so with nothing saved the system ring is used; an empty saved
        // ring falls back to the default notification sound.
        if (prefs.getBoolean(typeKey, true)) {
            String ring = prefs.getString(systemKey, null);
            return TextUtils.isEmpty(ring) ? Settings.System.DEFAULT_NOTIFICATION_URI : Uri.parse(ring);
        }
        String music = prefs.getString(musicKey, null);
        if (TextUtils.isEmpty(music)) {
            return Settings.System.DEFAULT_NOTIFICATION_URI;
        }
        return music.indexOf("://") > 0 ? Uri.parse(music) : Uri.fromFile(new File(music));
    }

    private static void notify(Context context, int id, Notification notification) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }
}
