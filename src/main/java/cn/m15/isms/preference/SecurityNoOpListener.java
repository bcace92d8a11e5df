package cn.m15.isms.preference;

import android.content.DialogInterface;

/**
 * Does nothing when a dialog button in {@link SecurityPreference} is clicked.
 */
final class SecurityNoOpListener implements DialogInterface.OnClickListener {
    private SecurityPreference preference;

    /**
     * @param preference enclosing activity
     */
	SecurityNoOpListener(SecurityPreference preference) {
        this.preference = preference;
    }

	public final void onClick(DialogInterface dialog, int which) {
	}
}
