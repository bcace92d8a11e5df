/*
 * Security settings screen whose one wired entry, change_private_message_password, opens a
 * password dialog. The stored password is read from a private prefs file. If it is empty, the
 * old-password row is hidden and OK gets a PasswordSetListener. Otherwise the row is shown and OK
 * gets a PasswordChangeListener. Both listeners get the dialog's edit fields and an editor on that
 * file, and the stored value is left in the package-visible privateMessagePassword field.
 */
package cn.m15.isms.preference;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.m15.isms.R;

public class SecurityPreference extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	/**
	 * SharedPreferences file that holds the password under the key PrivateMessagePassword.
	 */
	private String prefsName = "cn.m15.isms.prefs_name";// 文件名
	String privateMessagePassword;

	String passwordBackup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.security_preference);
		getListView().setDivider(getResources().getDrawable(R.drawable.pane_latitude_line));
		getListView().setCacheColorHint(Color.TRANSPARENT);
		PreferenceScreen screen = getPreferenceScreen();
		((PreferenceScreen) screen.findPreference("change_private_message_password")).setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		final String preferenceKey = preference.getKey();
		// Only the password entry is handled; any other key goes straight to return false.
		if (preferenceKey.equals("change_private_message_password")) {
			SharedPreferences settings = getSharedPreferences(prefsName, MODE_PRIVATE);
			final SharedPreferences.Editor shareEditor = settings.edit();
			// A missing key gives an empty string, which picks the set-password branch below.
			privateMessagePassword = settings.getString("PrivateMessagePassword", "");

			LayoutInflater inflater = getLayoutInflater();
			// Inflated with no parent because it becomes the dialog's content view.
			View dlgLayout = inflater.inflate(R.layout.change_private_message_password, null);

			TextView promptPassword = (TextView) dlgLayout.findViewById(R.id.old_password_view);
			final EditText oldPassword = (EditText) dlgLayout.findViewById(R.id.change_private_message_old_password);
			final EditText newPassword = (EditText) dlgLayout.findViewById(R.id.change_private_message_new_password);
			final EditText confirmPassword = (EditText) dlgLayout.findViewById(R.id.change_private_message_new_again_password);

			// For example, an empty stored password shows only the new and confirm fields, since
			// there is nothing to check against.
			if (TextUtils.isEmpty(privateMessagePassword)) {
				promptPassword.setVisibility(View.GONE);
				oldPassword.setVisibility(View.GONE);
				new AlertDialog.Builder(this).setView(dlgLayout).setTitle(R.string.please_input_password).setNegativeButton(
						android.R.string.no, new SecurityCancelListener(this)).setPositiveButton(android.R.string.ok,
						new PasswordSetListener(this, newPassword, confirmPassword, shareEditor)).show();
			} else {
				promptPassword.setVisibility(View.VISIBLE);
				oldPassword.setVisibility(View.VISIBLE);
				new AlertDialog.Builder(this).setView(dlgLayout).setTitle(R.string.please_input_password).setNegativeButton(android.R.string.no, new SecurityNoOpListener(this)).setPositiveButton(
						android.R.string.ok, new PasswordChangeListener(this, oldPassword, newPassword, confirmPassword, shareEditor)).show();
			}
		}
		// Returning false reports the click as not handled, so the default preference handling
		// still runs.
		return false;
	}
}
