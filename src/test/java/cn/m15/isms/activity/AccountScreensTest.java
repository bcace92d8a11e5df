/*
 * Before any screen is built, setUp starts the API through ScreensSupport, turns chat sending off,
 * prepares an SMS-capable phone, seeds the host stores and creates IsmsService. tearDown stops the
 * API and turns chat back on. Screens are driven by typing into EditTexts and clicking.
 * ScreensSupport.waitFor then polls until a screen finishes or a dialog answers. Register and bind
 * also need verificationSmsComesBack, which files the text the app sent as a received SMS, so the
 * app sees its own verification message arrive.
 */
package cn.m15.isms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;

import cn.m15.isms.R;
import cn.m15.isms.TestSupport;
import cn.m15.isms.account.SessionManager;
import cn.m15.isms.account.VerificationPoller;
import cn.m15.isms.service.IsmsService;
import cn.m15.isms.xmpp.IChatManager;
import example.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Login, register and bind-phone screens against the HTTP API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ApiServer api;

	@Before
	public void setUp() throws Exception {
		api = ScreensSupport.startApi();
		// the chat connection after login is the chat area's; here it stays off
		IChatManager.sendIchat = false;
		// a phone that can send SMS, whose store the service watches
		ScreensSupport.smsService();
		ListSupport.seedHost(false);
		// The service is created here, after the stores are seeded and before any screen is built,
		// so it exists when a test later inserts the returning SMS.
		Robolectric.buildService(IsmsService.class).create();
	}

	@After
	public void tearDown() {
		ScreensSupport.stopApi(api);
		IChatManager.sendIchat = true;
	}

	/**
	 * setText replaces the field's whole text, so passing an empty string clears it.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * The verification SMS that the app sent to the phone's own number arrives, and the radio files
	 * it in the phone's store.
	 */
	private void verificationSmsComesBack() throws Exception {
		// The reply is inserted only once VerificationPoller reports checking and the shadow
		// SmsManager has recorded a sent text. Both must hold, so the SMS is never filed before
		// the poller is looking for it.
		ScreensSupport.waitFor(() -> VerificationPoller.checking
				&& shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// The sent message is filed as received (type 1, unread), with its destination as the
		// address, its unchanged text and the current time.
		TestSupport.putPhoneSms(context, sent.getDestinationAddress(), sent.getText(), System.currentTimeMillis(), 1, 0);
	}

	/** An answer dialog is up (not the progress dialog). */
	private static boolean answered(LoginActivity login) {
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		// While the request runs, the progress dialog can be the latest alert dialog, so it is
		// excluded by identity. A null result means no dialog has appeared yet.
		return latest != null && latest != login.progressDialog;
	}

	@Test
	public void loginWithABoundPhoneSavesTheSessionAndCloses() throws Exception {
		api.addAccount("8613800000001", "secret", "86.13800000001", "13800000001");
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_account, "13800000001");
		type(login, R.id.login_password, "secret");
		login.findViewById(R.id.login_button).performClick();
		// Waiting on both the finish and the user_phone_info_update request keeps the phone-info
		// assertion below from running before that request arrives.
		ScreensSupport.waitFor(() -> login.isFinishing() && ScreensSupport.requested(api, "user_phone_info_update"));

		assertEquals(1, shadowOf(login).getResultCode());
		SessionManager session = SessionManager.getInstance();
		assertTrue(session.isLoggedIn());
		assertEquals("secret", session.getPassword());
		assertEquals("secret", context.getSharedPreferences("session", 0).getString("password", ""));
		assertTrue("the phone info went up", ScreensSupport.requested(api, "user_phone_info_update"));
		// getUserId gives the third addAccount argument, 86.13800000001, not the login name typed
		// on the form.
		assertEquals("the chat account", "86.13800000001", session.getUserId());
		// the next login form is filled in from the session
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("13800000001", ((EditText) again.findViewById(R.id.login_account)).getText().toString());
	}

	@Test
	public void refusalShowsTheErrorAndAnUnboundAccountIsOfferedBinding() throws Exception {
		// The last addAccount argument is empty here, against 13800000001 in the first test. A
		// correct password then ends in the bind offer instead of a finished login.
		api.addAccount("someone@example.org", "secret", "8613700000007", "");
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_account, "");
		login.findViewById(R.id.login_button).performClick();
		// An empty account is refused on the click itself, so the account_empty toast is asserted
		// without waiting.
		assertEquals(context.getString(R.string.account_empty), ShadowToast.getTextOfLatestToast());

		type(login, R.id.login_account, "someone@example.org");
		type(login, R.id.login_password, "wrong");
		login.findViewById(R.id.login_button).performClick();
		ScreensSupport.waitFor(() -> answered(login));
		assertEquals(context.getString(R.string.login_failed_info_1201),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Clearing the shadow dialog list makes answered() see null again. Otherwise the error
		// dialog would count as the answer to the next login.
		ShadowAlertDialog.reset();

		type(login, R.id.login_password, "secret");
		login.findViewById(R.id.login_button).performClick();
		ScreensSupport.waitFor(() -> answered(login));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.warning_bind_phone), shadowOf(offer).getMessage().toString());
		// After the positive button is clicked, the looper is idled so the click's work runs. The
		// test then expects BindPhoneNumberActivity to be started, result 1 to be set and login to
		// be finishing.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BindPhoneNumberActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("the result reaches the caller", 1, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());
	}

	@Test
	public void registerChecksTheFormThenRegistersOnceTheSmsIsBack() throws Exception {
		final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.register_phone_number_edit, "13900000009");
		type(register, R.id.register_password_edit, "abcdef");
		type(register, R.id.register_password2_edit, "abcdeg");
		register.findViewById(R.id.register_activity_register_button).performClick();
		// abcdef and abcdeg differ, so the mismatch toast is shown at once and the register button
		// stays enabled.
		assertEquals(context.getString(R.string.register_activity_differentpassword_text),
				ShadowToast.getTextOfLatestToast());
		assertTrue(register.registerButton.isEnabled());

		type(register, R.id.register_password2_edit, "abcdef");
		register.findViewById(R.id.register_activity_register_button).performClick();
		// A valid form disables the button right on the click, before the verification SMS has
		// come back.
		assertFalse(register.registerButton.isEnabled());
		verificationSmsComesBack();
		ScreensSupport.waitFor(() -> register.isFinishing());
		assertEquals(1, shadowOf(register).getResultCode());
		// The server account is looked up as 8613900000009, which is the typed 13900000009 with 86
		// in front.
		assertNotNull(api.findAccount("8613900000009"));
	}

	@Test
	public void bindSendsTheNumberAndClosesWhenBound() throws Exception {
		ApiServer.Account account = api.addAccount("someone@example.org", "secret", "8613700000007", "");
		context.getSharedPreferences("session", 0).edit().putString("uid", account.uid)
				.putString("phone", "8613700000007").putBoolean("logged_in", true).commit();
		// resume(context) makes the SessionManager singleton load the session just committed,
		// before the bind screen is built.
		SessionManager.getInstance().resume(context);
		final BindPhoneNumberActivity bind = Robolectric.buildActivity(BindPhoneNumberActivity.class).setup().get();
		type(bind, R.id.bind_phone_edittext, "");
		bind.findViewById(R.id.bind_phone_button).performClick();
		// An empty number is refused on the click with the number_info toast, without a wait.
		assertEquals(context.getString(R.string.number_info), ShadowToast.getTextOfLatestToast());

		type(bind, R.id.bind_phone_edittext, "13700000007");
		bind.findViewById(R.id.bind_phone_button).performClick();
		verificationSmsComesBack();
		ScreensSupport.waitFor(() -> bind.isFinishing());
		assertTrue(bind.isFinishing());
		// After binding, the server account's mobile holds the typed number without the 86 prefix.
		assertEquals("13700000007", account.mobile);
	}
}
