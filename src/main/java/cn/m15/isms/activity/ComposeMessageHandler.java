/*
 * Updates the compose screen from messages posted to this handler. The message code picks the
 * action, and arg1 carries a status value or a channel argument. Nothing happens once the activity
 * is finishing, so no view is touched while it closes. Codes 22 and 24 set the title bar status
 * icon, 25 refreshes the channel icons, 26 and 32 show failure toasts, and 35 closes the progress
 * dialog.
 */
package cn.m15.isms.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import cn.m15.isms.R;

final class ComposeMessageHandler extends Handler {
    private ComposeMessageActivity activity;

    ComposeMessageHandler(ComposeMessageActivity activity) {
        this.activity = activity;
    }

    public final void handleMessage(Message message) {
        super.handleMessage(message);
        if (!activity.isFinishing()) {
            switch (message.what) {
                case 22:
                    // For code 22, an arg1 of 0 clears progress, shows the done icon and passes 3
                    // to updateChannelIcons. A positive arg1 shows the sending icon and -2 hides
                    // the icon, but both only while needsReload is false. Other negative values,
                    // such as -1, change nothing.
                    int presence = message.arg1;
                    if (presence == 0) {
                        ComposeMessageActivity.clearProgress(activity);
                        activity.titleBar.statusIcon.setBackgroundResource(R.drawable.im_done);
                        activity.titleBar.statusIcon.setVisibility(View.VISIBLE);
                        ComposeMessageActivity.updateChannelIcons(activity, 3);
                        return;
                    } else if (presence > 0) {
                        if (!activity.needsReload) {
                            activity.titleBar.statusIcon.setBackgroundResource(R.drawable.im_sending);
                            activity.titleBar.statusIcon.setVisibility(View.VISIBLE);
                            return;
                        }
                        return;
                    } else if (presence == -2) {
                        if (!activity.needsReload) {
                            activity.titleBar.statusIcon.setVisibility(View.GONE);
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                case 24:
                    // Unlike code 22, code 24 ignores needsReload, never touches progress or
                    // channel icons, and hides the icon for any negative arg1, for example -1 as
                    // well as -2.
                    presence = message.arg1;
                    if (presence == 0) {
                        activity.titleBar.statusIcon.setBackgroundResource(R.drawable.im_done);
                        activity.titleBar.statusIcon.setVisibility(View.VISIBLE);
                        return;
                    } else if (presence > 0) {
                        activity.titleBar.statusIcon.setBackgroundResource(R.drawable.im_sending);
                        activity.titleBar.statusIcon.setVisibility(View.VISIBLE);
                        return;
                    } else {
                        activity.titleBar.statusIcon.setVisibility(View.GONE);
                        return;
                    }
                case 25:
                    // arg1 is passed through as the argument to updateChannelIcons.
                    ComposeMessageActivity.updateChannelIcons(activity, message.arg1);
                    return;
                case 26:
                    Toast.makeText(activity, R.string.send_message_failed, Toast.LENGTH_LONG).show();
                    return;
                case 32:
                    Toast.makeText(activity, R.string.ichat_image_upload_fail, Toast.LENGTH_LONG).show();
                    return;
                case 35:
                    // A 35 that arrives when no dialog exists or is showing does nothing.
                    if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                        activity.progressDialog.dismiss();
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }
}
