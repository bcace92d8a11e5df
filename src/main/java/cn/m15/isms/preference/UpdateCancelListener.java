package cn.m15.isms.preference;

import android.content.DialogInterface;

/** 
 * Interrupts the running request when a dialog in {@link MainPreference} is cancelled.
 */
final class UpdateCancelListener implements DialogInterface.OnCancelListener {
    private MainPreference preference;

    /**
     * @param preference enclosing activity
     */
    UpdateCancelListener(MainPreference preference) {
        this.preference = preference;
    }

    public final void onCancel(DialogInterface dialog) {
        if (preference.worker != null) {
            preference.worker.interrupt();
        }
    }
}
