/*
 * Click handler for the conversation screen's guide dialog: while the dialog is showing, it
 * records the first install, closes the dialog and may start an update check.
 */
package cn.m15.isms.activity;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

final class ConversationDialogDismissListener implements View.OnClickListener {
	private ConversationActivity activity;
	ConversationDialogDismissListener(ConversationActivity activity) {
		this.activity = activity;
	}
	
    @Override
    public void onClick(View v) {
        if (activity.guideDialog != null && activity.guideDialog.isShowing()) {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(activity);
            // firstInstall reads 0 when unset, so the flag is written only on the first click and
            // later clicks skip the write.
            if (preferences.getLong("firstInstall", 0) == 0){
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("firstInstall", 1);
                editor.commit();
            }
            activity.guideDialog.dismiss();
            // A missing pref_key_auto_updata counts as true, so the check runs unless the user
            // turned it off.
            if (preferences.getBoolean(
                    "pref_key_auto_updata",
                    true)) {
                activity.updater.checkUpdate(true);
            }
        }
    }
}
