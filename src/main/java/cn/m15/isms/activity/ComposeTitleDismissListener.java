/*
 * Clears the shared ComposeTitle.dialogShowing flag whenever the attached dialog is dismissed, by
 * any path.
 */
package cn.m15.isms.activity;

import android.content.DialogInterface;

final class ComposeTitleDismissListener implements DialogInterface.OnDismissListener {
    private ComposeTitle title;

    ComposeTitleDismissListener(ComposeTitle composeTitle) {
        this.title = composeTitle;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        title.dialogShowing = false;
    }
}
