/*
 * Drives the app update check and its notices. checkUpdate(boolean) stores the checking flag and
 * starts an UpdateCheckTask thread. The package-private instance methods forward to static helpers
 * that either cancel notice 1000 and request update info, open UpdateActivity with a change log,
 * or post an install notification for a downloaded package at most once a day. apkFilePath,
 * downloadUrl and upToDate are static, so every notifier shares them.
 */
package cn.m15.isms.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.m15.isms.R;
import cn.m15.isms.account.UpdateClient;
import cn.m15.isms.util.VersionUtils;

import java.io.File;
import java.util.Calendar;

public final class UpdateNotifier {
    /**
     * Shared by all instances; the install notification is posted only when this is non-empty.
     */
    public static String apkFilePath = null;
    /**
     * Shared by all instances; a downloaded-package notice needs it non-empty.
     */
    public static String downloadUrl = null;
    boolean checking = false;
    Context context;
    Handler handler;
    /**
     * Created per instance and passed to UpdateClient.requestUpdate to receive its reply.
     */
    Handler updateHandler = new UpdateHandler(this);
    NotificationManager notificationManager;
    /**
     * Set to true when the stored version equals the installed version name; nothing here resets
     * it.
     */
    public static boolean upToDate = false;

    public final void checkUpdate(boolean checking) {
        // Stored before the thread starts, so the check task sees the new value.
        this.checking = checking;
        new Thread(new UpdateCheckTask(this, checking)).start();
    }

    public UpdateNotifier(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Only cancels notice 1000 and asks UpdateClient for update info; it does not start
     * UpdateCheckTask.
     */
    final void checkUpdate() {
        cancelNotificationAndRequest(this);
    }

    final void showDownloadedNotice() {
        notifyDownloadedUpdate(this);
    }

    final void showUpdateNotice(String log) {
        showUpdateLog(this, log);
    }

    static void showUpdateLog(UpdateNotifier notifier, String log) {
        try {
            Intent intent = new Intent(notifier.context, UpdateActivity.class);
            // NEW_TASK is needed when the Context is not an activity, such as the application.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("log", log);
            // Any failure to start the activity is swallowed.
            notifier.context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    // Once per day, notifies about a downloaded package whose version differs from the installed one.
    static void notifyDownloadedUpdate(UpdateNotifier notifier) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(notifier.context);
        SharedPreferences.Editor editor = preferences.edit();
        Calendar calendar = Calendar.getInstance();
        // The key is the year followed by the day of year with no separator, so it changes at each
        // day boundary.
        String today = Integer.toString(calendar.get(Calendar.YEAR)) + Integer.toString(calendar.get(Calendar.DAY_OF_YEAR));
        String downloadDay = preferences.getString("download_day", null);
        // Nothing happens unless a previous download day is stored and differs from today. Today
        // is then stored first, so the block runs at most once per day even if posting fails
        // later.
        if (!TextUtils.isEmpty(downloadDay) && !TextUtils.equals(downloadDay, today)) {
            editor.putString("download_day", today).commit();
            String version = preferences.getString("version", null);
            if (!TextUtils.isEmpty(version)) {
                // A stored version equal to the installed version name means the download is
                // already installed, so only upToDate is set.
                if (TextUtils.equals(version, VersionUtils.getVersionName(notifier.context))) {
                    upToDate = true;
                } else {
                    // The flag is committed before it is read back, so the check below in effect
                    // tests only downloadUrl.
                    editor.putBoolean("have_down_new", true).commit();
                    if (preferences.getBoolean("have_down_new", false) && !TextUtils.isEmpty(downloadUrl)) {
                        notifier.notificationManager = (NotificationManager) notifier.context.getSystemService(Context.NOTIFICATION_SERVICE);
                        Notification notification = new Notification(R.drawable.isms, notifier.context.getString(R.string.update_download_complete),
                                System.currentTimeMillis());
                        // Without an APK path nothing is posted, though the day stamp and the
                        // have_down_new flag are already saved.
                        if (!TextUtils.isEmpty(apkFilePath)) {
                            try {
                                File file = new File(apkFilePath);
                                Intent intent = new Intent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setAction(Intent.ACTION_VIEW);
                                // A file URI with the package-archive MIME type lets a tap on the
                                // notification open the system installer.
                                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                                PendingIntent pendingIntent = PendingIntent.getActivity(notifier.context, 0, intent, 0);
                                notification.setLatestEventInfo(notifier.context, notifier.context.getString(R.string.update_download_complete),
                                        notifier.context.getString(R.string.update_download_install), pendingIntent);
                                // AUTO_CANCEL clears the notice once it is tapped. Id 1000 is the
                                // same id that cancelNotificationAndRequest removes.
                                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                notification.defaults |= Notification.DEFAULT_SOUND;
                                notifier.notificationManager.notify(1000, notification);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }
    }

    static void cancelNotificationAndRequest(UpdateNotifier notifier) {
        NotificationManager manager = (NotificationManager) notifier.context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // A failed cancel is only printed, so the update request below still goes out.
            manager.cancel(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        UpdateClient.requestUpdate(notifier.context, notifier.updateHandler);
    }
}
