/*
 * TimerTask that polls DownloadManager for one URL's progress and acts once the download ends. At
 * 100 it records the finished download in default shared preferences, keeps the file path in
 * UpdateNotifier, and removes the download. It then stops its own polling through the activity,
 * cancels notification 1001, and posts notification 1000, whose tap opens the APK for install. At
 * -2 it runs the same cleanup, shows a failure toast and clears two preference flags. Any other
 * value changes nothing until the next run.
 */
package cn.m15.isms.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import cn.m15.isms.R;
import cn.m15.isms.download.DownloadManager;

import java.io.File;
import java.util.Calendar;
import java.util.TimerTask;

final class DownloadCheckTask extends TimerTask {
    private final String downloadUrl;
    private UpdateActivity activity;
    
    DownloadCheckTask(UpdateActivity activity, String url) {
        this.activity = activity;
        this.downloadUrl = url;
    }

    @Override
    public final void run() {
        DownloadManager downloader = DownloadManager.getInstance();
        int progress = downloader.getProgress(downloadUrl);
        
        if (progress == 100) {
            // The day key is the year digits followed by the day of year with no zero padding, so
            // day 5 appends "5" and day 50 appends "50".
            Calendar today = Calendar.getInstance();
            String day = new StringBuilder(Integer.toString(today.get(Calendar.YEAR)))
            .append(Integer.toString(today.get(Calendar.DAY_OF_YEAR))).toString();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            // Each put is committed on its own, so three separate writes reach storage; if a later
            // one fails, the earlier keys stay saved.
            editor.putBoolean("have_down_new", true).commit();
            editor.putBoolean("show_notification", true).commit();
            editor.putString("download_day", day).commit();
            // The path is stored before the notification code reads it back below; remove uses the
            // shared UpdateNotifier.downloadUrl, not this task's downloadUrl field.
            UpdateNotifier.apkFilePath = downloader.getFilePath(downloadUrl);
            downloader.remove(UpdateNotifier.downloadUrl);
            activity.cancelDownloadTask();
            NotificationManager systemService = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                // An exception from cancel is printed and ignored so the install notification step
                // still runs.
                systemService.cancel(1001);
            } catch(Exception e) {
                e.printStackTrace();
            }
            // Tell the user that the downloaded APK is ready to install
            String url = UpdateNotifier.downloadUrl;
            String apkPath = UpdateNotifier.apkFilePath;
            // The notification is skipped when either the shared URL or the path is empty, and any
            // exception while building or posting it is swallowed.
            if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(apkPath)) {
                try {
                    NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification notification = new Notification(R.drawable.isms, activity.getString(R.string.update_download_complete),
                            System.currentTimeMillis());
                    File apkFile = new File(apkPath);
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                    PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);
                    notification.setLatestEventInfo(activity, activity.getString(R.string.update_download_complete),
                            activity.getString(R.string.update_download_install), pendingIntent);
                    // Auto-cancel removes the notification once it is tapped, and the default
                    // sound plays when it is posted.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notificationManager.notify(1000, notification);
                } catch(Exception ignored) {
                }
            }
            
        } else if(progress == -2) {
            downloader.remove(UpdateNotifier.downloadUrl);
            activity.cancelDownloadTask();
            NotificationManager systemService = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                systemService.cancel(1001);
            } catch(Exception e) {
                e.printStackTrace();
            }
            
            // run() executes on the Timer's thread, so the toast is posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, activity.getString(R.string.update_download_fail), Toast.LENGTH_LONG).show();
                }
            });
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // Each flag is written through its own editor and commit; after both, the two flags
            // are false.
            prefs.edit().putBoolean("show_notification", false).commit();
            prefs.edit().putBoolean("have_down_new", false).commit();
        }
    }
}
