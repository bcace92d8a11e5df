/*
 * Sets the private-message password from a dialog with a password field and a confirm field. Both
 * must be non-empty and equal: an empty field and a mismatch each show their own toast. A match
 * stores the text under the PrivateMessagePassword key and commits it.
 */
package cn.m15.isms.preference;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import cn.m15.isms.R;

/**
 * Responds to password set events in {@link SecurityPreference}.
 */
final class PasswordSetListener implements DialogInterface.OnClickListener {
    private SecurityPreference preference;

	private final EditText passwordEdit;
	private final EditText confirmEdit;
	private final SharedPreferences.Editor editor;

    /**
     * @param preference enclosing activity
     * @param passwordEdit user's new password
     * @param confirmEdit confirmation of the new password
     * @param editor preference editor
     */
    PasswordSetListener(SecurityPreference preference,
            EditText passwordEdit, EditText confirmEdit,
            SharedPreferences.Editor editor) {
        this.preference = preference;
        this.passwordEdit = passwordEdit;
        this.confirmEdit = confirmEdit;
        this.editor = editor;
    }

	public final void onClick(DialogInterface dialog, int which) {
		// Emptiness is checked before equality, so a single empty field reports the empty-field
		// message even though the texts also differ.
		if (!TextUtils.isEmpty(passwordEdit.getText().toString())
				&& !TextUtils.isEmpty(confirmEdit.getText().toString())) {
			if (!passwordEdit.getText().toString().equals(
					confirmEdit.getText().toString())) {
				Toast.makeText(preference,
				        R.string.shares_security_password_not_same,
						Toast.LENGTH_LONG).show();
			} else if (passwordEdit.getText().toString().equals(
					confirmEdit.getText().toString())) {
				// The same key is written by PasswordChangeListener, so setting and changing the
				// password share one stored value.
				editor.putString("PrivateMessagePassword",
						passwordEdit.getText().toString());
				editor.commit();
				Toast.makeText(preference,
                        R.string.shares_security_jiami_set_success, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(preference, R.string.shares_password_check,
					Toast.LENGTH_LONG).show();
		}
	}
}
