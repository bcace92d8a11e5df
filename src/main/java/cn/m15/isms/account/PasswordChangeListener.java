/*
 * OK-button handler of the logged-in password-change form. It checks the three fields. Only when
 * all checks pass does it store the new password on the binder, show the sending dialog and post
 * user_password_update with passwordHandler as the receiver. PasswordResultHandler later closes
 * that dialog and, on a 0 answer, saves the stored password into the session.
 */
package cn.m15.isms.account;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m15.isms.R;
import cn.m15.isms.util.DateUtils;

/**
 * Change password while logged in (user_password_update); checked like the reset dialog.
 */
final class PasswordChangeListener implements DialogInterface.OnClickListener {
    private PhoneBinder owner;
    private final EditText oldInput;
    private final EditText newInput;
    private final EditText againInput;

    PasswordChangeListener(PhoneBinder binder, EditText oldInput, EditText newInput, EditText againInput) {
        this.owner = binder;
        this.oldInput = oldInput;
        this.newInput = newInput;
        this.againInput = againInput;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String oldPassword = this.oldInput.getText().toString();
        String newPassword = this.newInput.getText().toString();
        String again = this.againInput.getText().toString();
        int error;
        // The checks run in order and the first failure wins: an empty field, then a mismatch,
        // then a length under 6. For example, "abc12" typed twice passes the first two and fails
        // on length.
        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(again)) {
            error = R.string.emptypassword_text;
        } else if (!newPassword.equals(again)) {
            error = R.string.register_activity_differentpassword_text;
        } else if (newPassword.length() < 6) {
            error = R.string.passwrod_too_short;
        } else {
            error = 0;
        }
        if (error != 0) {
            Toast.makeText(this.owner.context, error, Toast.LENGTH_SHORT).show();
            // AlertDialog still closes after a button click, so a failed check leaves only the
            // toast and the user must reopen the form.
            return;
        }
        // Kept on the binder because the reply carries only a return code, and the result handler
        // needs this value to save on success.
        this.owner.newPassword = newPassword;
        this.owner.showSendingProgress();
        try {
            JSONObject request = new JSONObject();
            request.put("request_id", DateUtils.currentTimeSeconds());
            request.put("action", "user_password_update");
            request.put("uid", this.owner.userSession.getUid());
            request.put("userpwd", oldPassword);
            request.put("new_userpwd", newPassword);
            this.owner.post(this.owner.passwordHandler, request);
        } catch (JSONException e) {
        }
    }
}
