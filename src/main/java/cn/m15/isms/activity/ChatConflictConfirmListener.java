package cn.m15.isms.activity;

import android.view.View;

import cn.m15.isms.account.SessionManager;
import cn.m15.isms.xmpp.IChatManager;

/**
 * Confirm button: reconnects chat and finishes the activity.
 */
final class ChatConflictConfirmListener implements View.OnClickListener {
    private final SessionManager policy;
    private final IChatManager chatManager;
    private IChatConflictDialog dialog;

    ChatConflictConfirmListener(IChatConflictDialog dialog, IChatManager chatManager, SessionManager policy) {
        this.dialog = dialog;
        this.chatManager = chatManager;
        this.policy = policy;
    }

    @Override
    public final void onClick(View view) {
        try {
            // Connects only if every precondition holds; the activity finishes either way. An
            // exception while connecting is swallowed and the activity still finishes.
            if(IChatManager.sendIchat && chatManager.loadAccount() && !chatManager.isOnline() && policy.isLoggedIn()) {
                IChatManager.getInstance().connect(null, true);
            }
        }catch(Exception ignored) {
            
        }
        dialog.finish();
    }
}
