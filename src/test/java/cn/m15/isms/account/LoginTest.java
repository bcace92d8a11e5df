package cn.m15.isms.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import cn.m15.isms.R;
import cn.m15.isms.activity.LoginActivity;
import cn.m15.isms.util.ApiConfig;
import cn.m15.isms.xmpp.IChatManager;

import example.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Login against the API stand-in: a known account signs in, others are refused with the server's code. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = ApiServer.start().publish();
		ApiConfig.init();
		IChatManager.sendIchat = false;
		server.addAccount("8613800000003", "secret3", "86.13800000003", "13800000003");
	}

	@After
	public void tearDown() {
		server.stop();
		IChatManager.sendIchat = true;
	}


	private LoginActivity login(String account, String password) {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity activity = controller.get();
		((EditText) activity.findViewById(R.id.login_account)).setText(account);
		((EditText) activity.findViewById(R.id.login_password)).setText(password);
		activity.findViewById(R.id.login_button).performClick();
		return activity;
	}

	@Test
	public void knownAccountSignsIn() throws Exception {
		LoginActivity activity = login("13800000003", "secret3");
		AccountSupport.waitMain(activity::isFinishing);
		assertTrue(activity.isFinishing());
		assertEquals(1, shadowOf(activity).getResultCode());
		SessionManager session = SessionManager.getInstance();
		assertTrue(session.isLoggedIn());
		assertEquals("86.13800000003", session.getPhone());
		assertEquals("secret3", session.getPassword());
		assertEquals("13800000003", session.getPhoneNumber());
		// the session survives a restart of the app
		SessionManager.getInstance().resume(context);
		assertEquals(server.findAccount("8613800000003").uid, session.getUid());
		AccountSupport.waitMain(() -> server.requests.size() >= 2);
		assertEquals("user_phone_info_update", server.requests.get(1).optString("action"));
		assertEquals(session.getUid(), server.requests.get(1).optString("uid"));
	}

	@Test
	public void wrongPasswordIsRefusedWithTheServersText() throws Exception {
		LoginActivity activity = login("13800000003", "wrong!");
		AccountSupport.waitMain(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.login_failed_info_1201),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertFalse(activity.isFinishing());
		assertEquals("user_login", server.requests.get(0).optString("action"));
		assertEquals("8613800000003", server.requests.get(0).optString("loginname"));
	}
}
