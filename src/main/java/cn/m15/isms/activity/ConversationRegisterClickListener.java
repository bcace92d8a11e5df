/*
 * Register button of the guide dialog: it marks the first install once, closes the dialog, may run
 * an update check and then opens the registration screen.
 */
package cn.m15.isms.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

final class ConversationRegisterClickListener implements View.OnClickListener {
	private ConversationActivity activity;
	ConversationRegisterClickListener(ConversationActivity activity) {
		this.activity = activity;
	} 
	
    @Override
    public void onClick(View v) {
    	SharedPreferences preferences = PreferenceManager
    		    .getDefaultSharedPreferences(activity);
        if (preferences.getLong("firstInstall", 0) == 0){
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("firstInstall", 1);
            editor.commit();
        }
        // The dialog is closed before RegisterActivity starts.
        activity.guideDialog.dismiss();
        // A missing pref_key_auto_updata counts as true, so the check runs unless the user turned
        // it off.
        if (preferences.getBoolean(
        		"pref_key_auto_updata",
                true)) {
            activity.updater.checkUpdate(true);
        }
        Intent registerIntent = new Intent(activity,
        		RegisterActivity.class);
        activity.startActivity(registerIntent);
    }
}
