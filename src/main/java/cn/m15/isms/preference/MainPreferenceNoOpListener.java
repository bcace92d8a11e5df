package cn.m15.isms.preference;

import android.content.DialogInterface;

/** 
 * Does nothing when a dialog button in {@link MainPreference} is clicked.
 */
final class MainPreferenceNoOpListener implements DialogInterface.OnClickListener {
    private MainPreference preference;

    /**
     * @param preference enclosing activity
     */
    MainPreferenceNoOpListener(MainPreference preference) {
        this.preference = preference;
    }

    public final void onClick(DialogInterface dialog, int which) {
    }
}
