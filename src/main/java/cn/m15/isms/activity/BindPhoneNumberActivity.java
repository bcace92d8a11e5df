/*
 * Lets the user enter a phone number and hands it to a PhoneBinder to bind; if the session already
 * holds a phone, the field starts filled with that number minus its country code. The binder gets
 * the activity's handler in onCreate, so results come back through that handler, while onClick
 * only starts the bind.
 */
package cn.m15.isms.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.m15.isms.R;
import cn.m15.isms.account.PhoneBinder;
import cn.m15.isms.account.SessionManager;
import cn.m15.isms.util.NumberUtils;

public class BindPhoneNumberActivity extends Activity 
implements View.OnClickListener{
	
	PhoneBinder binder;
	Button bindButton;
	EditText phoneInput;
	private SessionManager mSession;
	/**
	 * Built at field initialisation with this activity, so it exists before onCreate passes it to
	 * the binder.
	 */
	private Handler handler = new BindPhoneHandler(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_phone);
		binder = new PhoneBinder(this);
		mSession = SessionManager.getInstance();
		phoneInput = (EditText) findViewById(R.id.bind_phone_edittext);
		Button btnBind = (Button) findViewById(R.id.bind_phone_button);
		btnBind.setOnClickListener(this);
		bindButton = btnBind;
		// 处理是否要显示电话号码
        if (!TextUtils.isEmpty(mSession.getPhone())) {
        	// The stored number keeps its country code, but the field is meant for the local part,
        	// so it is stripped before display.
        	String phoneText = NumberUtils.stripCountryCode(mSession.getPhone());
        	phoneInput.setText(phoneText);
    	}
        
        // Registered at the end of onCreate, which finishes before any click can reach startBind,
        // so a bind never starts without a callback target.
        binder.setCallbackHandler(handler);
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bind_phone_button:
			String input = phoneInput.getText().toString();
			// Empty input only shows a hint toast; the binder is not called and the field stays
			// editable.
			if(TextUtils.isEmpty(input)){
				Toast.makeText(BindPhoneNumberActivity.this, R.string.number_info, Toast.LENGTH_LONG).show();
			}else{
				// The field is disabled before the request starts, so the number sent cannot be
				// edited while the bind is pending.
				phoneInput.setEnabled(false);
				binder.startBind(input);
				// The keyboard is hidden after the request starts, so the result can be seen.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
				imm.hideSoftInputFromWindow(phoneInput.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			}
			
			
			break;

		default:
			break;
		}
	}
	
	
}
