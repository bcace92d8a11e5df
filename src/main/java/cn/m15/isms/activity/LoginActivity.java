/*
 * Login screen that fills the account and password fields from the stored session, then sends a
 * login request on a background thread. A login needs the mobile network connected or a Wi-Fi IP
 * address that is not zero, plus a non-empty account and password. The request is a one-element
 * JSON array whose login name gets the country code unless it contains "@". A progress dialog is
 * shown before the request starts, and the result returns through a handler bound to this
 * activity. The register and forgot-password buttons go through PhoneBinder.
 */
package cn.m15.isms.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.mobclick.android.MobclickAgent;
import cn.m15.isms.R;
import cn.m15.isms.util.ApiConfig;
import cn.m15.isms.util.DateUtils;
import cn.m15.isms.util.NumberUtils;
import cn.m15.isms.account.NetworkUtils;
import cn.m15.isms.account.PhoneBinder;
import cn.m15.isms.account.SessionManager;

public class LoginActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	/**
	 * Replaced with the thread returned by loginAsync each time a request is sent.
	 */
	Thread loginThread = null;
	SessionManager credentialStore;
	PhoneBinder phoneBinder;
	private EditText accountInput;
	private EditText passwordInput;
	private Button loginButton;
	private Button registerButton;
	private Button forgotButton;
	ProgressDialog progressDialog;
	String message;
	/**
	 * Must match case 1 in onCreateDialog, which builds the cancellable login spinner.
	 */
	private int LOGINING = 1;

	private String account;
	String password;
	private boolean connected;

	/**
	 * Passed to loginAsync, so the login response is delivered here on the main thread.
	 */
	private Handler responseHandler = new LoginHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The keyboard starts hidden, and the layout resizes rather than being covered when the
		// keyboard opens.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		this.setContentView(R.layout.login_layout);
		credentialStore = SessionManager.getInstance();
		accountInput = (EditText) findViewById(R.id.login_account);
		passwordInput = (EditText) findViewById(R.id.login_password);
		loginButton = (Button) findViewById(R.id.login_button);
		registerButton = (Button) findViewById(R.id.register_button);
		forgotButton = (Button) findViewById(R.id.forgot_pwd);
		loginButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		forgotButton.setOnClickListener(this);
		credentialStore.resume(this);
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(accountInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
		phoneBinder = new PhoneBinder(this);
	}

	@Override
	protected void onStart(){
		super.onStart();
		account = accountInput.getText().toString();
		// Fields are filled only while the account is empty, so text already typed is not
		// overwritten when the screen comes back.
		if(TextUtils.isEmpty(account)){
			String phoneNumber = null; 
			phoneNumber = credentialStore.getPhone();
			if (!TextUtils.isEmpty(phoneNumber)){
				// Only the local part is shown; attemptLogin adds ApiConfig.COUNTRY_CODE back for
				// non-e-mail accounts.
				accountInput.setText(NumberUtils.stripCountryCode(phoneNumber));
			}
			String pwd = null;
			pwd = credentialStore.getPassword();
			// A stored password is filled in only if a stored phone number exists too.
			if (!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(pwd)){
				passwordInput.setText(pwd);
			}
		}
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
		
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard's current state, so it opens on each resume only if
		// it was closed.
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.login_button:
			attemptLogin();
			break;
		case R.id.register_button:
			goToRegister();
			break;
		case R.id.forgot_pwd:
			phoneBinder.showBindDialog();
			break;
		}
	}

	final void attemptLogin()
	{
		// Wi-Fi-only devices have no mobile network info
		NetworkInfo mobileInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		connected = mobileInfo != null && mobileInfo.isConnected();
		WifiManager wifiManager = (WifiManager) this
				.getSystemService(WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		// The attempt is refused only when both routes are down. For example, mobile disconnected
		// and a Wi-Fi IP of 0 shows the toast, while any non-zero Wi-Fi IP lets it through.
		if (!connected && ipAddress == 0)
		{
			Toast.makeText(this, R.string.no_network_connection,
					Toast.LENGTH_LONG).show();
		}
		else
		{
			account = accountInput.getText().toString();
			password = passwordInput.getText().toString();
			if (TextUtils.isEmpty(account))
			{
				Toast.makeText(this, R.string.account_empty, Toast.LENGTH_SHORT)
						.show();
			}
			else if (TextUtils.isEmpty(password))
			{
				Toast.makeText(this, R.string.password_empty,
						Toast.LENGTH_SHORT).show();
			}
			else
			{
				// The first showDialog call for this id runs onCreateDialog; later calls reuse the
				// dialog the activity keeps.
				this.showDialog(LOGINING);
				String postData = "";
				try
				{
					// The request id is the current time in seconds, so two logins sent within the
					// same second share an id.
					int requestId = DateUtils.currentTimeSeconds();
					StringBuffer jo_username = new StringBuffer();
					// Any "@" makes the account count as e-mail. For example, "5551234" is sent as
					// COUNTRY_CODE followed by "5551234".
					boolean isEmail = account.contains("@");
					// Phone numbers get the country code prepended; e-mail logins are sent as typed
					if (!isEmail)
					{
						jo_username.append(ApiConfig.COUNTRY_CODE).append(
								account);
					}
					else
					{
						jo_username.append(account);
					}
					// Resulting body:
					// [{"request_id":…,"action":"user_login","loginname":…,"userpwd":…}].
					JSONArray ja = new JSONArray();
					JSONObject jo = new JSONObject();
					jo.put("request_id", requestId);
					jo.put("action", "user_login");
					jo.put("loginname", jo_username.toString());
					jo.put("userpwd", password);
					ja.put(jo);
					postData = ja.toString();
				}
				catch (JSONException e)
				{
				}

				loginThread = NetworkUtils.loginAsync(this, responseHandler,
						postData);
			}
		}
	}

	final void goToRegister()
	{
		// With a saved check, the selector is shown and this screen stays open. Otherwise
		// registration opens and this activity finishes, so Back does not return to it.
		if (phoneBinder.isCheckSaved())
			phoneBinder.showCheckSelector();
		else
		{
			Intent intent = new Intent(this, RegisterActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// A new dialog is built for each id and kept in progressDialog, so the field refers to
		// whichever id was created last.
		progressDialog = new ProgressDialog(this);
		switch (id)
		{
		case 1:
			progressDialog.setMessage(getString(R.string.login_progress_msg));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog
					.setOnCancelListener(new LoginProgressCancelListener(this));
			return progressDialog;
		// Id 2 cannot be cancelled and has no cancel listener. Unknown ids get a spinner with no
		// message.
		case 2:
		{
			progressDialog.setMessage(getString(R.string.add_progress_msg));
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			break;
		}
		default:
			break;
		}

		return progressDialog;
	}

}
