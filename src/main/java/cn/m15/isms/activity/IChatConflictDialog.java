/*
 * Shows a titleless dialog screen with two choices about the chat connection. Confirm disconnects
 * the chat manager and logs the session out, passing this screen to the logout call. Cancel asks
 * the chat manager to connect again and closes the screen. Both singletons are fetched once in
 * onCreate and captured by the listeners. Key handling swallows D-pad input so only the two
 * buttons drive the choice.
 */
package cn.m15.isms.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import cn.m15.isms.R;
import cn.m15.isms.account.SessionManager;
import cn.m15.isms.xmpp.IChatManager;

public class IChatConflictDialog extends Activity
{
	/**
	 * Overwritten on every onCreate: the most recently created instance. The click listeners act on
	 * their own instance.
	 */
	static Activity activity = null;
	
	private Button confirmButton = null;
	private Button cancelButton  = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ichat_conflict_dialog);
		
		final IChatManager chatManager = IChatManager.getInstance();
		final SessionManager credentialStore = SessionManager.getInstance();
			
		activity = this;
		
		confirmButton = (Button) findViewById(R.id.ichat_conflict_confirm_button);
		cancelButton = (Button) findViewById(R.id.ichat_conflict_cancel_button);
		
		confirmButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// The chat link is closed before logout runs, and this screen is not finished
				// here; it is handed to logout instead.
				chatManager.disconnect();
				credentialStore.logout(true, IChatConflictDialog.this);
			}
		});
		
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// The session stays logged in on this path; only the chat connection is retried
				// before the screen closes.
				chatManager.connect(null, true);
				IChatConflictDialog.this.finish();
			}
		});
		
	}
	
	// D-pad keys are consumed and Back is not passed on to the activity
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			break;

		case KeyEvent.KEYCODE_BACK:
			handled = false;
			break;
		default:
			// Every key other than the D-pad and Back keeps the platform's default handling.
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

}
