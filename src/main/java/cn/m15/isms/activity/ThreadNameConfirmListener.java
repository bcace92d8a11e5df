package cn.m15.isms.activity;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import cn.m15.isms.R;

/**
 * Opens a private thread only when the entered text exactly matches the private password.
 */
final class ThreadNameConfirmListener implements DialogInterface.OnClickListener {
    private final long threadId;
    private final EditText text;
    private ConversationItemClickListener dialog;

    ThreadNameConfirmListener(ConversationItemClickListener dialog, EditText editText, long id) {
        this.dialog = dialog;
        this.text = editText;
        this.threadId = id;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        String pwd = text.getText().toString();
        // Empty or wrong input shows a toast and opens nothing.
        if(TextUtils.isEmpty(pwd) || !this.dialog.activity.privatePassword.equals(pwd)) {
            Toast.makeText(this.dialog.activity, R.string.pls_input_right_passowrd, Toast.LENGTH_LONG).show();
        }else {
            this.dialog.activity.openConversation(threadId);
        }
    }
}
