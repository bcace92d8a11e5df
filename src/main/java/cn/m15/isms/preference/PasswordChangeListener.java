/*
 * Changes the stored private-message password from a dialog with old, new and confirm fields. The
 * old text must match the activity's current password, and the new and confirm texts must match
 * each other. Each failure shows a toast, and success writes the new text under the same key that
 * PasswordSetListener uses.
 */
package cn.m15.isms.preference;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Toast;

import cn.m15.isms.R;

/**
 * Responds to password change events in {@link SecurityPreference}.
 */
final class PasswordChangeListener implements DialogInterface.OnClickListener {
    private SecurityPreference preference;

    private final EditText oldPasswordEdit;
	private final EditText newPasswordEdit;
	private final EditText confirmEdit;
	/**
	 * Editor supplied by the caller; commit writes the change synchronously after each successful
	 * save.
	 */
	private final SharedPreferences.Editor editor;

    /**
     * @param preference enclosing activity
     * @param oldPasswordEdit user's current password
     * @param newPasswordEdit user's new password
     * @param confirmEdit confirmation of the new password
     * @param editor preference editor
     */
    PasswordChangeListener(SecurityPreference preference,
            EditText oldPasswordEdit, EditText newPasswordEdit,
            EditText confirmEdit, SharedPreferences.Editor editor) {
        this.preference = preference;
        this.oldPasswordEdit = oldPasswordEdit;
        this.newPasswordEdit = newPasswordEdit;
        this.confirmEdit = confirmEdit;
        this.editor = editor;
    }

	public final void onClick(DialogInterface dialog, int which) {
		// The typed old password is kept on the activity; if it is empty the click does nothing at
		// all, with no toast.
		preference.passwordBackup = oldPasswordEdit.getText().toString();
		if (!preference.passwordBackup.equals("")) {
			if (!preference.privateMessagePassword
					.equals(preference.passwordBackup)) {
				Toast.makeText(preference, R.string.shares_security_password_error,
						Toast.LENGTH_LONG).show();
			} else if (!newPasswordEdit.getText().toString().equals(
					confirmEdit.getText().toString())) {
				Toast.makeText(preference,
				        R.string.shares_security_password_not_same,
						Toast.LENGTH_LONG).show();
			} else if (newPasswordEdit.getText().toString().equals(
					confirmEdit.getText().toString())) {
				editor.putString("PrivateMessagePassword", newPasswordEdit
						.getText().toString());
				editor.commit();
				Toast.makeText(preference,
				        R.string.shares_security_jiami_set_success,
				        Toast.LENGTH_LONG).show();
			}
		}
	}
}
