package cn.m15.isms.activity;

import android.content.DialogInterface;

/**
 * Dialog button handler with an empty onClick, so the click itself changes no state.
 */
final class EmptyMessageClickListener implements DialogInterface.OnClickListener {
    private MessageListItem item;


    EmptyMessageClickListener(MessageListItem item) {
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
    }
}
