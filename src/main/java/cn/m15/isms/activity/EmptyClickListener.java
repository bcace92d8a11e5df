/*
 * Dialog button handler whose onClick does nothing, so the click has no effect beyond the dialog's
 * own behaviour.
 */
package cn.m15.isms.activity;

import android.content.DialogInterface;

final class EmptyClickListener implements DialogInterface.OnClickListener {
    private ConversationItemClickListener listener;

    EmptyClickListener(ConversationItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        
    }
}
