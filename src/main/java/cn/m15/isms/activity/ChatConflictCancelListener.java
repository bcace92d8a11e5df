/*
 * Click handler that disconnects the chat manager and then finishes the conflict dialog, so the
 * dialog closes only after disconnect returns.
 */
package cn.m15.isms.activity;

import android.view.View;

import cn.m15.isms.xmpp.IChatManager;

final class ChatConflictCancelListener implements View.OnClickListener {
    private IChatConflictDialog dialog;
    private final IChatManager chatManager;

    ChatConflictCancelListener(IChatConflictDialog dialog, IChatManager chatManager) {
        this.dialog = dialog;
        this.chatManager = chatManager;
    }

    @Override
    public final void onClick(View view) {
        chatManager.disconnect();
        dialog.finish();
    }
}
