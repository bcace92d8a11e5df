/*
 * Checks the reset-password dialog and, if the input passes, starts an asynchronous password
 * reset. The code, password and confirmation are checked in turn, and the first problem found is
 * shown as a toast with nothing sent. Valid input shows the binder's progress UI and sends a
 * user_sms_password_reset request, whose response goes to passwordHandler.
 */
package cn.m15.isms.account;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.m15.isms.R;
import cn.m15.isms.util.ApiConfig;
import cn.m15.isms.util.DateUtils;

final class ResetPasswordListener
  implements DialogInterface.OnClickListener
{
  private PhoneBinder owner;
  private final EditText codeInput;
  private final EditText passwordInput;
  private final EditText confirmInput;
  
  ResetPasswordListener(PhoneBinder binder, EditText codeInput, EditText passwordInput, EditText confirmInput)
  {
    this.owner = binder;
    this.codeInput = codeInput;
    this.passwordInput = passwordInput;
    this.confirmInput = confirmInput;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    String code = this.codeInput.getText().toString();
    String password = this.passwordInput.getText().toString();
    // The confirmation is stored on the binder before any check, so it is replaced even when the
    // input is rejected.
    this.owner.newPassword = this.confirmInput.getText().toString();
    int error;
    if ((!TextUtils.isEmpty(password)) && (!TextUtils.isEmpty(this.owner.newPassword)) && (!TextUtils.isEmpty(code)))
    {
      // Checks run in order: an empty field, then a mismatch, then length. For example, "abc12"
      // typed twice passes the first two and fails with passwrod_too_short.
      if (!password.equals(this.owner.newPassword))
        error = R.string.register_activity_differentpassword_text;
      else if ((password.length() >= 6) && (this.owner.newPassword.length() >= 6))
        error = 0;
      else
        error = R.string.passwrod_too_short;
    }
    else
    {
      error = R.string.emptypassword_text;
    }
    if (error != 0)
    {
      Toast.makeText(this.owner.context, error, Toast.LENGTH_SHORT).show();
    }
    else
    {
      this.owner.showSendingProgress();
      // The mobile number is ApiConfig.COUNTRY_PREFIX followed by the number saved under
      // verifyKeyName, or the prefix alone when nothing is saved.
      StringBuffer mobile = new StringBuffer().append(ApiConfig.COUNTRY_PREFIX).append(this.owner.preferences.getString(this.owner.verifyKeyName, ""));
      String json = "";
      try
      {
        int requestId = DateUtils.currentTimeSeconds();
        JSONArray array = new JSONArray();
        JSONObject request = new JSONObject();
        request.put("request_id", requestId);
        request.put("action", "user_sms_password_reset");
        request.put("mobile", mobile.toString());
        request.put("new_userpwd", password);
        request.put("smsverify_code", code);
        array.put(request);
        json = array.toString();
      }
      catch (JSONException e)
      {
        // the request is sent with an empty body
      }
      // If building the JSON failed, json is still empty and is sent that way; the returned thread
      // is kept in sendThread.
      this.owner.sendThread = NetworkUtils.requestAsync(this.owner.context, this.owner.passwordHandler, json);
    }
  }
}
