/*
 * Builds an ACTION_SEND intent that carries the row's localPath file as EXTRA_STREAM and opens a
 * chooser titled with R.string.share.
 */
package cn.m15.isms.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import cn.m15.isms.R;

import java.io.File;

/**
 * "Share" in the file-information dialog: offers the row's local file to other apps.
 */
final class FileInfoShareClickListener implements DialogInterface.OnClickListener {
    private MessageListItem item;

    FileInfoShareClickListener(MessageListItem item) {
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String type = MessageListItem.getMimeType(item);
        intent.setType(type == null ? "*/*" : type);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(item.message.localPath)));
        // A failure to start the chooser is printed and ignored, and the dialog is dismissed
        // either way.
        try {
            item.activity.startActivity(Intent.createChooser(intent,
                    item.activity.getString(R.string.share)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.dismiss();
    }
}
