package cn.m15.isms.account;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.m15.isms.util.ApiConfig;
import cn.m15.isms.util.DateUtils;

final class ResetPasswordListener
  implements DialogInterface.OnClickListener
{
  private PhoneBinder owner;
  private final EditText codeInput;
  private final EditText passwordInput;
  private final EditText confirmInput;
  
  ResetPasswordListener(PhoneBinder paramPhoneBinder, EditText paramEditText1, EditText paramEditText2, EditText paramEditText3)
  {
    this.owner = paramPhoneBinder;
    this.codeInput = paramEditText1;
    this.passwordInput = paramEditText2;
    this.confirmInput = paramEditText3;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    String str1 = this.codeInput.getText().toString();
    String str2 = this.passwordInput.getText().toString();
    this.owner.pendingText = this.confirmInput.getText().toString();
    int i;
    if ((!TextUtils.isEmpty(str2)) && (!TextUtils.isEmpty(this.owner.pendingText)) && (!TextUtils.isEmpty(str1)))
    {
      if (!str2.equals(this.owner.pendingText))
        i = 2131165219;
      else if ((str2.length() >= 6) && (this.owner.pendingText.length() >= 6))
        i = 0;
      else
        i = 2131165211;
    }
    else
    {
      i = 2131165198;
    }
    if (i != 0)
    {
      Toast.makeText(this.owner.context, i, 0).show();
    }
    else
    {
      this.owner.showSendingProgress();
      StringBuffer localStringBuffer = new StringBuffer().append(ApiConfig.COUNTRY_PREFIX).append(this.owner.preferences.getString(this.owner.verifyKeyName, ""));
      String str3 = "";
      try
      {
        int k = DateUtils.currentTimeSeconds();
        JSONArray localJSONArray = new JSONArray();
        JSONObject localJSONObject = new JSONObject();
        localJSONObject.put("request_id", k);
        localJSONObject.put("action", "user_sms_password_reset");
        localJSONObject.put("mobile", localStringBuffer.toString());
        localJSONObject.put("new_userpwd", str2);
        localJSONObject.put("smsverify_code", str1);
        localJSONArray.put(localJSONObject);
        str3 = localJSONArray.toString();
      }
      catch (JSONException localJSONException)
      {
        // the request is sent with an empty body
      }
      this.owner.sendThread = NetworkUtils.returnCodeRetryAsync(this.owner.context, this.owner.verifyHandler, str3);
    }
  }
}
