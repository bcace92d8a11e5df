/*
 * Runnable that deletes one content Uri through ProviderHelper, using the owning WorkingMessage's
 * activity and content resolver; WorkingMessage.asyncDelete runs it on a new thread. Its selection
 * and selection arguments are always null.
 */
package cn.obvira.data;

import android.net.Uri;
import cn.m15.isms.provider.ProviderHelper;

final class DeleteAttachmentTask implements Runnable {

    private WorkingMessage message;
    private final String selection;
    private final String[] selectionArgs;
    private final Uri uri;

    DeleteAttachmentTask(WorkingMessage message, Uri uri) {
        this.message = message;
        this.uri = uri;
        selection = null;
        selectionArgs = null;
    }

    @Override
    public final void run() {
        ProviderHelper.delete(message.mActivity, message.mContentResolver, this.uri, this.selection,
                selectionArgs);
    }
}
