/*
 * Dialog button handler that deletes one message from the compose screen and then dismisses the
 * dialog. It takes the numeric id from the last path segment of the stored Uri. A Uri without a
 * path segment deletes nothing. A non-numeric segment makes parseLong throw before dismiss runs.
 */
package cn.m15.isms.activity;

import android.content.DialogInterface;
import android.net.Uri;

import cn.m15.isms.util.MessageDeleter;

final class UriDeleteClickListener implements DialogInterface.OnClickListener {
    private final Uri uri;
    private final boolean locked;
    private ComposeMessageActivity activity;
    
    public UriDeleteClickListener(ComposeMessageActivity activity, Uri uri, boolean locked) {
        this.activity = activity;
        this.uri = uri;
        this.locked = locked;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String id = uri.getLastPathSegment();
        if (id != null) {
            MessageDeleter.deleteMessage(activity, Long.parseLong(id));
        }
        dialog.dismiss();
    }
}
