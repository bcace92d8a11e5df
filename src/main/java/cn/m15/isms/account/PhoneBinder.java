/*
 * Runs phone binding and SMS registration for the account screens. It builds the dialogs, makes a
 * seven-digit code, sends it by SMS and keeps the code and number, encrypted with CryptUtils, in
 * the default shared preferences. startBind and registerAndSend write and commit those entries
 * before the SMS goes out. showBindSelector and showCheckSelector decrypt them back into fields
 * before showing their option lists. Each sent message is also stored through the message provider
 * with a broadcast intent attached, and the package-visible dialog and data fields are shared with
 * the listener and handler classes built here.
 */
package cn.m15.isms.account;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.m15.isms.R;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.util.CryptUtils;

import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONObject;
import java.util.Iterator;

public final class PhoneBinder {

	private String logTag = "NetWorkManager";

	/**
	 * Each holds the list dialog from the latest showBindSelector or showCheckSelector call.
	 */
	public AlertDialog bindDialog;
	public AlertDialog verifyDialog;

	Context context;
	SharedPreferences preferences;
	private LayoutInflater inflater;
	SessionManager userSession;

	Handler callbackHandler;
	Handler handler;

	// =================Bind=================

	boolean bindShown;
	/**
	 * Filled by showBindSelector from the decrypted check_bind_phone and check_bind_random
	 * entries; bindNumber is also set directly by startBind.
	 */
	String bindPhone;
	String bindNumber;
	String bindRandom;
	/**
	 * Unlike the names below, this one is used as a preference key: a non-empty value under it
	 * makes showBindDialog open the check dialog instead of the number prompt.
	 */
	String verifyKeyName = "aes_verify_key";
	/**
	 * Key names handed to CryptUtils; the same name must encrypt in startBind and decrypt in
	 * showBindSelector.
	 */
	private String bindRandomKeyName = "aes_bind_random_key";
	private String bindPhoneKeyName = "aes_bind_phone_key";

	// =================Register=================

	Thread sendThread;

	/**
	 * Registration data: phone and password come from registerAndSend, the check fields from
	 * showCheckSelector.
	 */
	String phone;
	String password;
	String checkPhone;
	String checkPassword;
	String checkRandom;
	String newPassword;
	String pendingNumber;
	String pendingCode;

	/**
	 * CryptUtils key names for the three registration entries, shared by registerAndSend and
	 * showCheckSelector.
	 */
	private String randomKeyName = "aes_random_key";
	private String registerPhoneKeyName = "aes_register_phone_key";
	private String passwordKeyName = "aes_password_key";

	/**
	 * Each show method below replaces its field with a new dialog; the static clear helpers null
	 * them.
	 */
	ProgressDialog sendingDialog;
	ProgressDialog waitDialog;
	ProgressDialog retryDialog;
	/** Shown while the bind or register request runs; the caller's handler dismisses it. */
	public ProgressDialog progressDialog;

	/**
	 * Every show method builds its dialogs on this context, so it must be one that can host
	 * dialogs.
	 */
	public PhoneBinder(Context context) {
		this.context = context;
		this.preferences = PreferenceManager
				.getDefaultSharedPreferences(this.context);
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.userSession = SessionManager.getInstance();
	}

	/**
	 * Drops the binder's reference to the sending dialog.
	 */
	static void clearSendingDialog(PhoneBinder binder) {
		binder.sendingDialog = null;
	}

	/**
	 * Like clearSendingDialog, these only drop the reference; the dialog itself is not dismissed.
	 */
	static void clearWaitDialog(PhoneBinder binder) {
		binder.waitDialog = null;
	}

	static void clearRetryDialog(PhoneBinder binder) {
		binder.retryDialog = null;
	}

	/**
	 * Back and outside touches cannot close this spinner, so it stays until something dismisses
	 * sendingDialog.
	 */
	public final void showSendingProgress() {
		
		this.sendingDialog = new ProgressDialog(this.context);
		this.sendingDialog.setMessage(this.context.getString(R.string.preference_sending_sms));
		this.sendingDialog.setIndeterminate(false);
		this.sendingDialog.setCancelable(false);
		this.sendingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.sendingDialog.show();
	}

	/**
	 * Type 1 is a cancelable "operating" spinner and type 2 a non-cancelable "sending" one; any
	 * other value still shows a dialog, with no message and default settings.
	 */
	public final void showWaitDialog(int dialogType) {
		
		this.waitDialog = new ProgressDialog(this.context);
		
		// The key listener is installed for every type, including the non-cancelable one.
		this.waitDialog.setOnKeyListener(new BackKeyDismissListener(this));
		if (dialogType == 1)
		{
			this.waitDialog.setMessage(this.context
					.getString(R.string.preference_common_operating));
			this.waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.waitDialog.setIndeterminate(true);
			this.waitDialog.setCancelable(true);
		}
		if (dialogType == 2)
		{
			this.waitDialog.setMessage(this.context
					.getString(R.string.preference_common_sending));
			this.waitDialog.setIndeterminate(false);
			this.waitDialog.setCancelable(false);
			this.waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		this.waitDialog.show();
	}

	/**
	 * Same two types as showWaitDialog, but show is called inside each case, so any other value
	 * stores a new retryDialog without showing it.
	 */
	public final void showRetryDialog(int dialogType) {
		
		this.retryDialog = new ProgressDialog(this.context);
		
		this.retryDialog.setOnKeyListener(new BackKeyCancelListener(this));
		switch (dialogType) {
		case 1:
			this.retryDialog.setMessage(this.context
					.getString(R.string.preference_common_operating));
			this.retryDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.retryDialog.setIndeterminate(true);
			this.retryDialog.setCancelable(true);
			this.retryDialog.show();
			break;
		case 2:
			this.retryDialog.setMessage(this.context
					.getString(R.string.preference_sms_retrying));
			this.retryDialog.setIndeterminate(false);
			this.retryDialog.setCancelable(false);
			this.retryDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.retryDialog.show();
			break;
		}
	}

	/**
	 * Three cases: a logged-out user with a saved verify value gets the check dialog, one without
	 * gets a numeric phone prompt whose OK goes to SmsCodeRequestListener, and a logged-in user
	 * gets the password change form.
	 */
	public final void showBindDialog() {

		if (!this.userSession.isLoggedIn()) {

			if (!TextUtils.isEmpty(this.preferences
					.getString(this.verifyKeyName, ""))) {
				showCheckDialog();
			} else {
				EditText text = new EditText(this.context);
				
				text.setInputType(InputType.TYPE_CLASS_NUMBER);
				text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				text.setInputType(InputType.TYPE_CLASS_NUMBER);
				new AlertDialog.Builder(this.context)
						.setTitle(R.string.preference_bindmobile)
						.setView(text)
						.setNegativeButton(android.R.string.cancel,
								new IgnoreClickListener(this))
						.setPositiveButton(android.R.string.ok,
								new SmsCodeRequestListener(this, text)).show();
			}

		} else {
			// The three fields reach PasswordChangeListener by position, so that order (old, new,
			// repeat) must be kept.
			View view = this.inflater.inflate(R.layout.updatepassword, null,
					false);

			EditText oldInput = (EditText) view.findViewById(R.id.OldPassword);
			EditText newInput = (EditText) view.findViewById(R.id.NewPassword);
			EditText againInput = (EditText) view
					.findViewById(R.id.NewPasswordAgain);

			new AlertDialog.Builder(this.context)
					.setTitle(R.string.preference_sending_sms)
					.setView(view)
					.setNegativeButton(
							android.R.string.cancel,
							new DismissClickListener(this))
					.setPositiveButton(
							android.R.string.ok,
							new PasswordChangeListener(this, oldInput, newInput, againInput))
					.show();
		}
	}

	/**
	 * The fields go to ResetPasswordListener in the order first_mobile, second_mobile, auth_code;
	 * the negative button hands over to ClearSavedValueListener rather than only closing.
	 */
	public final void showCheckDialog() {

		View view = this.inflater.inflate(R.layout.update_bind_phone, null,
				false);
		
		EditText codeInput = (EditText) view.findViewById(R.id.first_mobile);
		
		EditText passwordInput = (EditText) view.findViewById(R.id.second_mobile);
		
		EditText confirmInput = (EditText) view.findViewById(R.id.auth_code);
		
		new AlertDialog.Builder(this.context).setTitle(R.string.preference_update_bind_phone)
																			.setView(view)
																			.setNegativeButton(R.string.preference_aglin_number_to_other, 
																										new ClearSavedValueListener(this))
																			.setPositiveButton(android.R.string.ok, 
																									new ResetPasswordListener(this, codeInput, passwordInput, confirmInput))
																			.show();
	}

	public final void setCallbackHandler(Handler handler) {
		this.callbackHandler = handler;
	}

	/**
	 * Reads back what startBind stored. Both decrypts share one try, so if the first throws, both
	 * fields keep their old values and bindNumber is still copied from bindPhone.
	 */
	public final void showBindSelector() {

		try {
			
			this.bindRandom = CryptUtils.decrypt(this.bindRandomKeyName, this.preferences.getString("check_bind_random", ""));
			this.bindPhone = CryptUtils.decrypt(this.bindPhoneKeyName, this.preferences.getString("check_bind_phone", ""));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.bindNumber = this.bindPhone;
		this.bindDialog = new AlertDialog.Builder(this.context).setTitle(R.string.preference_select_send_type).setItems(this.context.getResources().getStringArray(R.array.send_type), new BindPhoneOptionListener(this)).show();
	}

	/**
	 * Only the phone entry is tested; check_bind_random is not.
	 */
	public final boolean isBindSaved()
	{
		return !TextUtils.isEmpty(this.preferences.getString("check_bind_phone", ""));
	}

	public final void setHandler(Handler handler) {
		this.handler = handler;
	}

	public final void startBind(String phone) {

		this.bindNumber = phone;
		// The code is 1000000 plus a value below 100000, so it lies in 1000000..1099999 and always
		// has seven digits; nextInt returning 4321 gives "1004321".
		String randomString = new StringBuilder(String.valueOf(1000000 + new SecureRandom().nextInt(100000))).toString();
		String bindMessage = String.format(this.context.getString(R.string.sms_bind_phone_num_request), new Object[] { randomString });
		String random = null;
		String pendingNumber = null;
		try {

			random = CryptUtils.encrypt(this.bindRandomKeyName, randomString);
			pendingNumber = CryptUtils.encrypt(this.bindPhoneKeyName, phone);

		} catch (Exception e) {
			e.printStackTrace();
		}

		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putString("check_bind_phone", pendingNumber);
		editor.putString("check_bind_random", random);
		// commit writes synchronously, so the entries are in place before the send thread starts.
		editor.commit();
		showWaitDialog(1);

		new SendThread(this, phone, bindMessage).start();
		// insertSms stores the message and also sends it as SMS to phone.
		insertSms(bindMessage, phone);
	}

	/**
	 * Same code scheme as startBind, but three encrypted entries are saved (code, phone, password)
	 * and the request thread is kept in sendThread.
	 */
	public final void registerAndSend(String phone, String plainPassword) {

		this.phone = phone;
		this.password = plainPassword;
		String randomString = new StringBuilder(String.valueOf(1000000 + new SecureRandom().nextInt(100000))).toString();
		String random = null;
		String pendingNumber = null;
		String pendingPassword = null;

		try {
			
			random = CryptUtils.encrypt(this.randomKeyName, randomString);
			pendingNumber = CryptUtils.encrypt(this.registerPhoneKeyName, this.phone);
			pendingPassword = CryptUtils.encrypt(this.passwordKeyName, this.password);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putString("check_random", random);
		editor.putString("check_phone", pendingNumber);
		editor.putString("check_password", pendingPassword);
		editor.commit();
		// The plain code goes only into the SMS text; the stored copy is encrypted.
		String registerMessage = String.format(this.context.getString(R.string.sms_register_phone_num_request), new Object[] { randomString });
		showRetryDialog(1);
		this.sendThread = new RequestThread(this, registerMessage);
		this.sendThread.start();
		insertSms(registerMessage, this.phone);
	}

	/**
	 * Returns the new provider row id, or -1 when the returned URI has an empty last segment; a
	 * non-numeric segment makes Long.parseLong throw.
	 */
	private long insertSms(String messageBody, String phone) {

		ContentValues values = new ContentValues();
		long date = System.currentTimeMillis();
		values.put("address", phone);
		values.put("read", Integer.valueOf(1));
		values.put("type", Integer.valueOf(6));
		values.put("body", messageBody);
		values.put("date", Long.valueOf(System.currentTimeMillis()));
		values.put("plus_type", Integer.valueOf(1));
		values.put("attachment_id", Integer.valueOf(0));
		values.put("send_ontime", Integer.valueOf(0));
		values.put("sys_threadid", Integer.valueOf(0));
		values.put("sms_id", Integer.valueOf(0));
		// PhoneLookup yields the contact whose number matches; with no match person_id stays 0.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, phone);
		Cursor cursor = this.context.getContentResolver()
				.query(uri, new String[] { "_id" }, null,
						null, null);
		long personId = 0L;
		if ((cursor != null) && (cursor.moveToFirst())) {
			personId = cursor.getLong(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		values.put("person_id", Long.valueOf(personId));
		uri = this.context.getContentResolver().insert(MessageContract.CONTENT_URI, values);
		long id = -1;
		String messageId = uri.getLastPathSegment();
		if (!TextUtils.isEmpty(messageId)) {
			id = Long.parseLong(messageId);
		}
		SmsManager sms = SmsManager.getDefault();
		Intent intent = new Intent("cn.m15.isms.ICHAT_MESSAGE_RESEND");
		intent.putExtra("messageId", id);
		intent.putExtra("address", phone);
		intent.putExtra("body", messageBody);
		intent.putExtra("date", date);
		// An existing broadcast with the same action gets these extras replaced.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context,
				0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Long bodies are split by divideMessage and each part is sent separately, with the same
		// sent intent on every part and no delivery intent.
		if (messageBody != null) {
			Iterator<String> iterator = sms.divideMessage(messageBody)
					.iterator();
			while (iterator.hasNext()) {
				sms.sendTextMessage(phone, null, iterator.next(),
						pendingIntent, null);
			}
		}
		return id;

	}

	/**
	 * All three decrypts share one try: a failure stops the rest, leaving those fields with their
	 * previous values, and the selector is shown anyway.
	 */
	public final void showCheckSelector() {

		try {

			this.checkRandom = CryptUtils.decrypt(this.randomKeyName,
					this.preferences.getString("check_random", ""));
			this.checkPhone = CryptUtils.decrypt(this.registerPhoneKeyName,
					this.preferences.getString("check_phone", ""));
			this.checkPassword = CryptUtils.decrypt(this.passwordKeyName,
					this.preferences.getString("check_password", ""));

		} catch (Exception e) {

			e.printStackTrace();

		}

		this.verifyDialog = new AlertDialog.Builder(this.context)
				.setTitle(R.string.preference_select_send_type)
				.setItems(this.context.getResources().getStringArray(R.array.send_type_finish), 
						new RegisterOptionListener(this)).show();
	}

	/**
	 * Only the encrypted code is tested; retry uses this to choose between the selector and the
	 * register screen.
	 */
	public final boolean isCheckSaved() {
		return !TextUtils.isEmpty(this.preferences.getString("check_random", ""));
	}

	/**
	 * Field initializers run before the constructor body, so these handlers receive a partly
	 * set-up binder.
	 */
	Handler passwordHandler = new PasswordResultHandler(this);
	Handler bindHandler = new MobileUpdateHandler(this);
	Handler registerHandler = new SmsRegisterHandler(this);

	public final void register(String phone, String plainPassword) {
		registerAndSend(phone, plainPassword);
	}

	/**
	 * Login code 1202 (account not verified): goes on with the saved registration check, or
	 * opens registration when none is saved.
	 */
	public final void retry() {
		if (isCheckSaved()) {
			showCheckSelector();
		} else {
			this.context.startActivity(new Intent(this.context, cn.m15.isms.activity.RegisterActivity.class));
		}
	}

	/**
	 * Non-cancelable and indeterminate; each call replaces progressDialog, so only the latest one
	 * can be dismissed through the field.
	 */
	final void showProgress() {
		this.progressDialog = new ProgressDialog(this.context);
		this.progressDialog.setMessage(this.context.getString(R.string.preference_common_sending));
		this.progressDialog.setIndeterminate(true);
		this.progressDialog.setCancelable(false);
		this.progressDialog.show();
	}

	/**
	 * Posts one account request (a JSON array holding the object) on a worker thread; the
	 * return code comes to the handler as message 0.
	 */
	final void post(Handler handler, JSONObject request) {
		JSONArray array = new JSONArray();
		array.put(request);
		// A new thread per call, so requests are not queued or ordered against each other.
		new Thread(new RequestTask(this.context, handler, array.toString())).start();
	}

}
