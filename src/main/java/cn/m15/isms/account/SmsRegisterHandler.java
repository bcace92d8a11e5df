/*
 * Runs the last two steps of registration on the handler's thread. Message 999 closes the retry
 * dialog and, if validity is set, clears the saved check values and posts user_register with this
 * handler as the target. Message 0 carries the server's return code in arg1. Every outcome goes to
 * callbackHandler through tell.
 */
package cn.m15.isms.account;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m15.isms.R;
import cn.m15.isms.util.ApiConfig;
import cn.m15.isms.util.DateUtils;

/**
 * Register: 999 is the end of the SMS check; when valid the account is registered
 * (user_register), whose answer comes back as 0. The caller's handler hears 31 (done) or 13
 * (arg1 the return code).
 */
final class SmsRegisterHandler extends Handler {
    private PhoneBinder owner;

    SmsRegisterHandler(PhoneBinder binder) {
        this.owner = binder;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == 999) {
            // The retry dialog is closed before validity is read, so it goes away on both
            // outcomes; an exception from dismiss is swallowed.
            if (this.owner.retryDialog != null) {
                try {
                    this.owner.retryDialog.dismiss();
                } catch (Exception e) {
                }
                PhoneBinder.clearRetryDialog(this.owner);
            }
            if (msg.getData().getBoolean("validity")) {
                // The pending code, phone and password are removed before the request is built, so
                // they are gone even if the registration fails.
                this.owner.preferences.edit().remove("check_random").remove("check_phone").remove("check_password").commit();
                this.owner.showProgress();
                try {
                    JSONObject request = new JSONObject();
                    request.put("request_id", DateUtils.currentTimeSeconds());
                    request.put("action", "user_register");
                    // The mobile sent is COUNTRY_CODE followed directly by the binder's phone,
                    // with no separator.
                    request.put("mobile", ApiConfig.COUNTRY_CODE + this.owner.phone);
                    request.put("userpwd", this.owner.password);
                    this.owner.post(this, request);
                } catch (JSONException e) {
                }
            } else {
                // code 1107: the verification failed
                tell(13, 1107);
            }
        } else if (msg.what == 0) {
            // A return code of 0 means success and leads to message 31; the progress dialog is
            // dismissed here only on failure.
            if (msg.arg1 == 0) {
                Toast.makeText(this.owner.context, R.string.register_success, Toast.LENGTH_LONG).show();
                tell(31, 0);
            } else {
                if (this.owner.progressDialog != null && this.owner.progressDialog.isShowing()) {
                    this.owner.progressDialog.dismiss();
                }
                tell(13, msg.arg1);
            }
        }
    }

    /**
     * With no callbackHandler the outcome is dropped. A new Message carries what, with the return
     * code in arg1.
     */
    private void tell(int what, int code) {
        if (this.owner.callbackHandler != null) {
            Message message = new Message();
            message.what = what;
            message.arg1 = code;
            this.owner.callbackHandler.sendMessage(message);
        }
    }
}
