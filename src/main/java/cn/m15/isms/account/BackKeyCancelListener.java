/*
 * Back-key handler for the binder's retry dialog: Back dismisses it and clears
 * PhoneBinder.retryDialog, so the binder holds no dismissed dialog.
 */
package cn.m15.isms.account;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Back on the retry dialog closes it and forgets it.
 */
final class BackKeyCancelListener implements DialogInterface.OnKeyListener {
    private PhoneBinder owner;

    BackKeyCancelListener(PhoneBinder binder) {
        this.owner = binder;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true consumes Back; other keys return false and keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
            PhoneBinder.clearRetryDialog(this.owner);
            return true;
        }
        return false;
    }
}
