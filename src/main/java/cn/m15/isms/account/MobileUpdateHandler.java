/*
 * Finishes binding a phone number once the SMS check has ended. Message 999 closes the wait
 * dialog. When the check is valid, it then clears the saved bind values, shows progress and posts
 * user_mobile_bind with this handler as the receiver. When it is not, it reports the failure. The
 * server's reply comes back as message 0, with arg1 as the return code. Success stores the bound
 * number in the session. Both outcomes end in finish.
 */
package cn.m15.isms.account;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m15.isms.R;
import cn.m15.isms.util.DateUtils;

/**
 * Bind phone: 999 is the end of the SMS check; when valid the number is bound (user_mobile_bind),
 * whose answer comes back as 0. The caller's handler hears 31 at the end.
 */
final class MobileUpdateHandler extends Handler {
    private PhoneBinder owner;

    MobileUpdateHandler(PhoneBinder binder) {
        this.owner = binder;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == 999) {
            // The dismiss is wrapped because the dialog may no longer be attached to a window, and
            // the reference is cleared either way.
            if (this.owner.waitDialog != null) {
                try {
                    this.owner.waitDialog.dismiss();
                } catch (Exception e) {
                }
                PhoneBinder.clearWaitDialog(this.owner);
            }
            if (msg.getData().getBoolean("validity")) {
                // The saved bind values are removed before the request goes out, so isBindSaved
                // reports false from here on, whatever the server answers.
                this.owner.preferences.edit().remove("check_bind_phone").remove("check_bind_random").commit();
                this.owner.showProgress();
                try {
                    JSONObject request = new JSONObject();
                    request.put("request_id", DateUtils.currentTimeSeconds());
                    request.put("action", "user_mobile_bind");
                    request.put("uid", this.owner.userSession.getUid());
                    request.put("mobile", this.owner.bindNumber);
                    this.owner.post(this, request);
                } catch (JSONException e) {
                }
            } else {
                Toast.makeText(this.owner.context, R.string.verify_phone_faild, Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (msg.what == 0) {
            if (msg.arg1 == 0) {
                this.owner.userSession.setPhoneNumber(this.owner.bindNumber);
                this.owner.userSession.save(this.owner.context);
                Toast.makeText(this.owner.context, R.string.bind_phone_success, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this.owner.context, ErrorMessages.getErrorMessageId(msg.arg1), Toast.LENGTH_LONG).show();
            }
            finish();
        }
    }

    /**
     * With a caller handler set, it gets message 31 and the progress dialog is left for that
     * handler to close. Without one, the progress dialog is dismissed here if it is showing.
     */
    private void finish() {
        if (this.owner.callbackHandler != null) {
            this.owner.callbackHandler.sendEmptyMessage(31);
        } else if (this.owner.progressDialog != null && this.owner.progressDialog.isShowing()) {
            this.owner.progressDialog.dismiss();
        }
    }
}
