/*
 * Shows the text handed in by the launching intent. On a click it starts the update download
 * through the shared DownloadManager and then closes itself. The poll Timer is the only state kept
 * between calls. cancelDownloadTask is synchronized because DownloadCheckTask calls it from the
 * Timer's thread, while onClick replaces the timer on the UI thread.
 */
package cn.m15.isms.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.m15.isms.R;
import cn.m15.isms.download.DownloadManager;
import cn.m15.isms.download.DownloadRequest;

import java.util.Timer;

/**
 * Shows the log of a new version (extra "log"). The update button downloads the package at
 * UpdateNotifier.downloadUrl, shows notification 1001 while it runs, and polls it once a second with
 * DownloadCheckTask, which ends the polling through cancelDownloadTask.
 */
public class UpdateActivity extends Activity implements View.OnClickListener {

    /**
     * Null when no poll is scheduled; onClick sets it and cancelDownloadTask clears it.
     */
    private Timer downloadTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_activity);
        TextView logView = (TextView) findViewById(R.id.update_log_text);
        logView.setText(getIntent().getStringExtra("log"));
        Button updateButton = (Button) findViewById(R.id.update_button);
        updateButton.setOnClickListener(this);
    }

    public void onClick(View view) {
        String url = UpdateNotifier.downloadUrl;
        // A null or empty url skips the download, notification and polling, but finish() below
        // still closes the activity.
        if (!TextUtils.isEmpty(url)) {
            DownloadManager downloader = DownloadManager.getInstance();
            // getFilePath gives the path of a request already known for this url, or null for a
            // new one. In that case DownloadRequest.prepare names the file after the url's last
            // path segment, under /isms/apk on external storage.
            downloader.download(this, url, new DownloadRequest(downloader.getFilePath(url), "/isms/apk"));
            Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.isms)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.update_is_downloading)).setOngoing(true).getNotification();
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(1001, notification);
            // Cancels a timer left by an earlier click before the new one is made, so only one
            // poller runs per activity.
            cancelDownloadTask();
            downloadTimer = new Timer(true);
            // Daemon timer thread; the first check runs after 1000 ms and every 1000 ms after
            // that.
            downloadTimer.schedule(new DownloadCheckTask(this, url), 1000L, 1000L);
        }
        finish();
    }

    final synchronized void cancelDownloadTask() {
        if (downloadTimer != null) {
            downloadTimer.cancel();
            downloadTimer = null;
        }
    }
}
