/*
 * Shows an incoming mora game challenge, reading "body", "nickname" and "nickNumber" from the
 * Intent extras. If the cn.m15.moragame package is absent, it answers the sender with an XMPP
 * feature-not-implemented error through IChatManager and finishes; otherwise the accept and
 * decline buttons get their click listeners.
 */
package cn.m15.isms.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.m15.isms.IsmsApp;
import cn.m15.isms.R;
import cn.m15.isms.xmpp.IChatManager;

public class MoraGameRequestActivity extends Activity {
	/**
	 * Static reference to the most recently created instance, set in onCreate and not cleared in
	 * this class.
	 */
	public static Activity activeInstance = null;
	String nickname = null;
	String body = null;
	String number = null;

	Context context = null;
	private TextView greetingText = null;
	private Button acceptButton = null;
	private Button declineButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.moragame);
		
		// Extras are required; a launch without them throws NullPointerException here.
		Bundle extras = getIntent().getExtras();
		body = extras.getString("body");
		nickname = extras.getString("nickname");
		number = extras.getString("nickNumber");
		context = this;
		activeInstance = this;
	  
		if(!IsmsApp.getInstance().isPackageInstalled("cn.m15.moragame")){
			String condition = "error";
			String error = "<feature-not-implemented xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/>";
			IChatManager.getInstance().sendGameMessage(number, body, error, condition);
			// finish() only requests closing, so onCreate continues and still binds the views and
			// listeners below.
			activeInstance.finish();
		}
	
		greetingText = (TextView) findViewById(R.id.request_greeting);
		greetingText.setText(nickname
				+ getResources().getString(R.string.challenge));
		acceptButton = (Button) findViewById(R.id.accept_button);
		declineButton = (Button) findViewById(R.id.decline_button);
		
		/*
		 * 接受邀请点击事件
		 */
		acceptButton.setOnClickListener(new MoraGameInviteClickListener(this));
		
		/*
		 * 拒绝邀请点击事件
		 */
		declineButton
				.setOnClickListener(new MoraGameDeclineClickListener(this));
	}
}
