package cn.m15.isms.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.m15.isms.R;
import cn.m15.isms.account.PhoneBinder;

/**
 * Registration form: phone number, password and its confirmation. The request runs in
 * PhoneBinder (a self-sent verification SMS, then the register request), which reports back to
 * RegisterHandler: 13 is an error code in arg1, 31 the end. The screen closes with result 1.
 */
public class RegisterActivity extends Activity implements View.OnClickListener {
	Button registerButton;
	PhoneBinder phoneBinder;
	String mobile;
	String confirmPassword;
	private EditText phoneInput;
	private EditText passwordInput;
	private EditText confirmInput;
	private Handler handler = new RegisterHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);
		phoneInput = (EditText) findViewById(R.id.register_phone_number_edit);
		passwordInput = (EditText) findViewById(R.id.register_password_edit);
		confirmInput = (EditText) findViewById(R.id.register_password2_edit);
		registerButton = (Button) findViewById(R.id.register_activity_register_button);
		registerButton.setOnClickListener(this);
		phoneBinder = new PhoneBinder(this);
		phoneBinder.setCallbackHandler(handler);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.register_activity_register_button)
			return;
		String phone = phoneInput.getText().toString().trim();
		String password = passwordInput.getText().toString();
		String confirm = confirmInput.getText().toString();
		// the same checks, in the same order, as the password reset dialog
		int error = 0;
		if (TextUtils.isEmpty(phone)) {
			error = R.string.register_activity_phone_number_isnull;
		} else if (TextUtils.isEmpty(password) || TextUtils.isEmpty(confirm)) {
			error = R.string.emptypassword_text;
		} else if (!password.equals(confirm)) {
			error = R.string.register_activity_differentpassword_text;
		} else if (password.length() < 6) {
			error = R.string.passwrod_too_short;
		}
		if (error != 0) {
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
			return;
		}
		mobile = phone;
		confirmPassword = confirm;
		// The button stays off until RegisterHandler gets a result.
		registerButton.setEnabled(false);
		handler.sendEmptyMessage(12);
	}
}
