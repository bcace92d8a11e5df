/*
 * Passes the chosen list position and the message to PopActivity.onChannelSelected, logs any
 * exception it throws, and closes the activity's dialog.
 */
package cn.m15.isms.activity;

import android.view.View;
import android.widget.AdapterView;

import cn.m15.isms.IsmsLog;

final class PopItemClickListener implements AdapterView.OnItemClickListener {
	private PopActivity activity;
	private final PopItem message;

	PopItemClickListener(PopActivity activity, PopItem message) {
		this.activity = activity;
		this.message = message;
	}

	public final void onItemClick(AdapterView parent, View view, int position, long id) {
        try {
            PopActivity.onChannelSelected(activity, position, message);
        } catch (Exception e) {
            IsmsLog.error("pop-up choice failed: %s", e);
        }
        // This runs after the catch, so a failed choice still closes the dialog.
        activity.dialog.dismiss();
	}
}
