package cn.m15.isms.activity;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import cn.m15.isms.R;

/**
 * Opens a private thread only when the entered text exactly matches the private password.
 */
final class PrivatePasswordConfirmListener implements DialogInterface.OnClickListener {
    private final long threadId;
    private final EditText input;
    private ConversationItemClickListener listener;

    PrivatePasswordConfirmListener(ConversationItemClickListener listener, EditText editText, long id) {
        this.listener = listener;
        this.input = editText;
        this.threadId = id;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String password = input.getText().toString();
        // Empty or wrong input shows a toast and opens nothing.
        if(TextUtils.isEmpty(password) || !this.listener.activity.privatePassword.equals(password)) {
            Toast.makeText(this.listener.activity, R.string.pls_input_right_passowrd, Toast.LENGTH_LONG).show();
        }else {
            this.listener.activity.openConversation(threadId);
        }
    }
}
