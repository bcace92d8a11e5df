/*
 * Receives the password-request answers sent through PhoneBinder.post and tells them apart by the
 * action in msg.obj. An answer to user_sms_verify_code only toasts an error and leaves the sending
 * dialog up. Every other action closes that dialog first. Then a 0 code either saves the new
 * password or removes the saved verify key, -1 gives a generic failure text, and any other code
 * goes through ErrorMessages.
 */
package cn.m15.isms.account;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.m15.isms.R;

/**
 * Answers of the password requests (message 0, arg1 the return code, obj the action): closes the
 * sending dialog and tells the result. A changed password is kept in the session.
 */
final class PasswordResultHandler extends Handler {
    private PhoneBinder owner;

    PasswordResultHandler(PhoneBinder binder) {
        this.owner = binder;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what != 0) {
            return;
        }
        String action = (String) msg.obj;
        if ("user_sms_verify_code".equals(action)) {
            if (msg.arg1 != 0) {
                Toast.makeText(this.owner.context, ErrorMessages.getErrorMessageId(msg.arg1), Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (this.owner.sendingDialog != null) {
            try {
                this.owner.sendingDialog.dismiss();
            } catch (Exception e) {
            }
            PhoneBinder.clearSendingDialog(this.owner);
        }
        // Any action other than user_password_update is treated as a reset. For example, a 0
        // answer removes verifyKeyName, so showBindDialog no longer opens the check dialog.
        boolean change = "user_password_update".equals(action);
        int textId;
        if (msg.arg1 == 0) {
            if (change) {
                this.owner.userSession.setPassword(this.owner.newPassword);
                this.owner.userSession.save(this.owner.context);
                textId = R.string.amend_password_success;
            } else {
                this.owner.preferences.edit().remove(this.owner.verifyKeyName).commit();
                textId = R.string.reset_password_success;
            }
        } else if (msg.arg1 == -1) {
            textId = change ? R.string.amend_password_falid : R.string.reset_password_falid;
        } else {
            textId = ErrorMessages.getErrorMessageId(msg.arg1);
        }
        Toast.makeText(this.owner.context, textId, Toast.LENGTH_LONG).show();
    }
}
