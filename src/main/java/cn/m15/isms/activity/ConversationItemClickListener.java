/*
 * Handles taps on conversation list rows. In selection mode a tap toggles the thread's id in the
 * activity's selected set. Otherwise it opens the thread, asking first for the private password
 * when the thread is marked private.
 */
package cn.m15.isms.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import cn.m15.isms.R;

final class ConversationItemClickListener implements AdapterView.OnItemClickListener {
	final ConversationActivity activity;

	ConversationItemClickListener(ConversationActivity activity) {
		this.activity = activity;
	}

	public final void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// The row view is cast to ConversationListItem, so this listener only fits lists whose
		// rows are those items.
		long threadId = ((ConversationListItem) view).getConversation().getThreadId();
		// selectionMode is static, so its value is shared across all instances of the activity.
		if (ConversationActivity.selectionMode) {
			if (!activity.selectedThreadIds.contains(threadId)) {
				activity.selectedThreadIds.add(threadId);
			} else {
				activity.selectedThreadIds.remove(threadId);
			}
			// Redraws the rows so their selected state matches the set.
			activity.adapter.notifyDataSetChanged();
		} else {
			SharedPreferences preferences = activity.getSharedPreferences(
					"cn.m15.isms.prefs_name", Context.MODE_PRIVATE);
			// The stored password is copied into the activity before the dialog opens; with none
			// saved, the value is the string no_password.
			activity.privatePassword = preferences.getString(
					"PrivateMessagePassword", "no_password");
			// a private thread stores its own id under its id as key
			if (threadId == preferences.getLong(String.valueOf(threadId), 0)) {
				LayoutInflater factory = activity.getLayoutInflater();
				View dialogview = factory.inflate(R.layout.alert_dialog_text_entry,
						null);
				final EditText editText = (EditText) dialogview
						.findViewById(R.id.private_password);
				// The thread is not opened here. The OK button hands the password field and the
				// thread id to PrivatePasswordConfirmListener.
				new AlertDialog.Builder(activity)
						.setView(dialogview)
						.setTitle(R.string.please_input_password)
						.setNegativeButton(android.R.string.no,
								new EmptyClickListener(this))
						.setPositiveButton(android.R.string.ok,
								new PrivatePasswordConfirmListener(this, editText,
										threadId)).show();
			} else {
				// Threads not marked private open at once, with no dialog.
				activity.openConversation(threadId);
			}
		}
	}
}
