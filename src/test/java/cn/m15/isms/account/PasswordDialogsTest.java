/*
 * Each test gets a fresh published ApiServer holding one account with password secret5, and chat
 * sending is switched off. ApiConfig.init() runs after publish(), and again in tearDown once
 * isms.api and isms.files are cleared, so later tests do not see this server. The reset test
 * checks the server-side password after a wrong code and after the right one. The change test
 * starts from a session written to preferences and tries a mismatch before a valid change.
 */
package cn.m15.isms.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.widget.EditText;

import cn.m15.isms.R;
import cn.m15.isms.activity.LoginActivity;
import cn.m15.isms.preference.MainPreference;
import cn.m15.isms.util.ApiConfig;
import cn.m15.isms.xmpp.IChatManager;

import example.server.ApiServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Forgot password (SMS code, then a new password) and change password, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PasswordDialogsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ApiServer server;
	private ApiServer.Account account;

	@Before
	public void setUp() throws Exception {
		server = ApiServer.start().publish();
		ApiConfig.init();
		// sendIchat is a static flag shared by every test in the JVM, so tearDown must set it back
		// to true.
		IChatManager.sendIchat = false;
		account = server.addAccount("8613800000005", "secret5", "86.13800000005", "13800000005");
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("isms.api");
		System.clearProperty("isms.files");
		ApiConfig.init();
		IChatManager.sendIchat = true;
	}

	/**
	 * This helper polls up to 400 times, sleeping 50 ms and then running the main looper's queued
	 * work. That lets results posted from background threads be handled. After about 20 s it
	 * returns silently even if done never became true, which is why each wait is followed by its
	 * own assert.
	 */
	private static void waitMain(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Idling right after the click runs the work the click posted to the main looper, before the
	 * test reads dialogs, toasts or account state.
	 */
	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forgot_pwd).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("13800000005");
		ok(ask);
		// The server keys codes by the typed 13800000005 with 0086 in front. This waits until the
		// app's request with that form of the number has reached the server.
		waitMain(() -> server.smsCode("008613800000005") != null);
		String code = server.smsCode("008613800000005");
		assertNotNull("the server sent a code", code);

		// The latest dialog is now the reset form. first_mobile takes the code, and second_mobile
		// and auth_code take the new password twice.
		AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) reset.findViewById(R.id.first_mobile)).setText("000000");
		((EditText) reset.findViewById(R.id.second_mobile)).setText("newpass5");
		((EditText) reset.findViewById(R.id.auth_code)).setText("newpass5");
		ok(reset);
		// A wrong code must bring the verify_invalid_1804 toast and leave the server password at
		// secret5.
		waitMain(() -> context.getString(R.string.verify_invalid_1804).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("a wrong code is refused", context.getString(R.string.verify_invalid_1804), ShadowToast.getTextOfLatestToast());
		assertEquals("secret5", account.password);

		// the number is kept, so the dialog comes back without asking for it again
		login.findViewById(R.id.forgot_pwd).performClick();
		// Because the reset form opens again without the number prompt, the latest dialog is the
		// form, and the real code goes into it.
		reset = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) reset.findViewById(R.id.first_mobile)).setText(code);
		((EditText) reset.findViewById(R.id.second_mobile)).setText("newpass5");
		((EditText) reset.findViewById(R.id.auth_code)).setText("newpass5");
		ok(reset);
		// The server password and the success toast are awaited separately. waitMain gives up
		// silently, so each condition needs its own wait and assert.
		waitMain(() -> "newpass5".equals(account.password));
		assertEquals("newpass5", account.password);
		waitMain(() -> context.getString(R.string.reset_password_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(context.getString(R.string.reset_password_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signedInUserChangesThePassword() throws Exception {
		// These are the session preferences of a signed-in user: the uid from the server account,
		// the phone, password secret5 and logged_in. They are committed before MainPreference is
		// built.
		context.getSharedPreferences("session", 0).edit().putString("uid", account.uid).putString("phone", account.username)
				.putString("password", "secret5").putString("phone_number", "13800000005").putBoolean("logged_in", true).commit();
		MainPreference settings = Robolectric.buildActivity(MainPreference.class).setup().get();
		PreferenceScreen root = settings.getPreferenceScreen();
		// A tap on the amend_password row is imitated through onPreferenceTreeClick with that
		// preference.
		settings.onPreferenceTreeClick(root, root.findPreference("amend_password"));
		AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) change.findViewById(R.id.OldPassword)).setText("secret5");
		((EditText) change.findViewById(R.id.NewPassword)).setText("changed5");
		((EditText) change.findViewById(R.id.NewPasswordAgain)).setText("changed6");
		ok(change);
		// changed5 and changed6 differ. The toast is asserted straight after ok() with no wait, so
		// the test needs this check to happen on the click itself.
		assertEquals(context.getString(R.string.register_activity_differentpassword_text), ShadowToast.getTextOfLatestToast());

		settings.onPreferenceTreeClick(root, root.findPreference("amend_password"));
		change = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) change.findViewById(R.id.OldPassword)).setText("secret5");
		((EditText) change.findViewById(R.id.NewPassword)).setText("changed5");
		((EditText) change.findViewById(R.id.NewPasswordAgain)).setText("changed5");
		ok(change);
		waitMain(() -> context.getString(R.string.amend_password_success).equals(ShadowToast.getTextOfLatestToast()));
		// A successful change must show in three places: the server account, the SessionManager
		// singleton and the session preferences.
		assertEquals("changed5", account.password);
		assertEquals("the session keeps the new password", "changed5", SessionManager.getInstance().getPassword());
		assertEquals("changed5", context.getSharedPreferences("session", 0).getString("password", ""));
	}
}
