/*
 * Receives results posted by background requests started from the preference screen and turns them
 * into feedback for the user on the main thread. Every message first closes the progress dialog if
 * it is showing. The what code then picks the reaction: a system notification that opens an update
 * address, or a toast for a send result. Unknown codes only close the dialog.
 */
package cn.m15.isms.preference;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.m15.isms.R;
import cn.m15.isms.account.ErrorMessages;

/**
 * Handles results of background requests started from {@link MainPreference}.
 */
final class MainPreferenceHandler extends Handler {
    private MainPreference preference;

    /**
     * @param preference enclosing activity
     */
    MainPreferenceHandler(MainPreference preference) {
        this.preference = preference;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Done before the switch so the spinner disappears even for codes that have no case.
        if (preference.progressDialog != null && preference.progressDialog.isShowing()) {
            preference.progressDialog.dismiss();
        }

        switch (msg.what) {
        // update available: post a notification that opens the download url
        case 14:
            Bundle bundle = msg.getData();
            String updateUrl = bundle.getString("updateurl");
            NotificationManager notifyManager = (NotificationManager) preference
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification(
                    R.drawable.adam_biz_iphone, preference
                            .getString(R.string.system_message), System
                            .currentTimeMillis());
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse(updateUrl));
            PendingIntent pendingIntent = PendingIntent.getActivity(preference, 0, intent,
                    0);
            notification.setLatestEventInfo(preference, preference
                    .getString(R.string.system_message), preference
                    .getString(R.string.shares_name_update_message), pendingIntent);
            // Auto-cancel removes the notification once it is tapped; the fixed id 1000 means a
            // newer update notice replaces an older one instead of stacking.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_SOUND;
            notifyManager.notify(1000, notification);
            break;
        case 16:
            // An arg1 of -1 marks success; any other value is treated as an error code and mapped
            // to a message string id.
            if (msg.arg1 == -1) {
                Toast.makeText(preference,
                        R.string.shares_feed_or_support_send_OK,
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(preference,
                        ErrorMessages.getErrorMessageId(msg.arg1),
                        Toast.LENGTH_LONG).show();
            }
            break;
        // Codes 33 and 34 carry no payload and show fixed failure and success texts.
        case 33:
            Toast.makeText(preference, R.string.shares_feed_send_false,
                    Toast.LENGTH_LONG).show();
            break;
        case 34:
            Toast.makeText(preference, R.string.shares_feed_send_OK,
                    Toast.LENGTH_LONG).show();
            break;
        default:
            break;
        }
    }
}
