/*
 * Dialog button handler that deletes one message and then dismisses the dialog. It takes the
 * numeric id from the last path segment of the stored Uri. A Uri without a path segment deletes
 * nothing. A non-numeric segment makes parseLong throw before dismiss runs.
 */
package cn.m15.isms.activity;

import android.content.DialogInterface;
import android.net.Uri;

import cn.m15.isms.util.MessageDeleter;

final class DeleteMessageClickListener implements DialogInterface.OnClickListener {
    private final Uri uri;
    private final boolean locked;
    private MessageListItem item;

    public DeleteMessageClickListener(MessageListItem item, Uri uri, boolean locked) {
        this.item = item;
        this.uri = uri;
        this.locked = locked;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        String id = uri.getLastPathSegment();
        if (id != null) {
            MessageDeleter.deleteMessage(item.activity, Long.parseLong(id));
        }
        dialog.dismiss();
    }
}
