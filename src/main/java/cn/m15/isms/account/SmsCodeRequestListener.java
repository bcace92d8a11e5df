/*
 * A blank number is ignored. Otherwise the number is stored under verifyKeyName, a code request is
 * posted to passwordHandler, and the check dialog is shown.
 */
package cn.m15.isms.account;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m15.isms.util.ApiConfig;
import cn.m15.isms.util.DateUtils;

/**
 * Forgot password: keeps the number (plain, ResetPasswordListener reads it back), asks the server
 * to send a verification code to it (user_sms_verify_code), then shows the reset dialog.
 */
final class SmsCodeRequestListener implements DialogInterface.OnClickListener {
    private PhoneBinder owner;
    private final EditText input;

    SmsCodeRequestListener(PhoneBinder binder, EditText input) {
        this.owner = binder;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String number = this.input.getText().toString().trim();
        // Returning here means nothing is stored, sent or shown for an empty or all-space entry.
        if (TextUtils.isEmpty(number)) {
            return;
        }
        // The number is stored without the country prefix, and commit writes it before the request
        // goes out.
        this.owner.preferences.edit().putString(this.owner.verifyKeyName, number).commit();
        try {
            JSONObject request = new JSONObject();
            request.put("request_id", DateUtils.currentTimeSeconds());
            request.put("action", "user_sms_verify_code");
            // Only the server sees ApiConfig.COUNTRY_PREFIX in front of the number.
            request.put("mobile", ApiConfig.COUNTRY_PREFIX + number);
            this.owner.post(this.owner.passwordHandler, request);
        } catch (JSONException e) {
        }
        // The check dialog still opens when building the JSON failed, because the catch above is
        // empty.
        this.owner.showCheckDialog();
    }
}
