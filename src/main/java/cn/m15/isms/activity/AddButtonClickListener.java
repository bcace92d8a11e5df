package cn.m15.isms.activity;

import android.content.Intent;
import android.view.View;

/**
 * Opens the recipient picker; its numbers come back to NewMessageActivity.onActivityResult as
 * request 19.
 */
final class AddButtonClickListener implements View.OnClickListener {
	private NewMessageActivity activity;

	AddButtonClickListener(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startActivityForResult(new Intent(activity, NewMessageAddContactsActivity.class), 19);
	}
}
