package cn.m15.isms.activity;

import android.os.Handler;
import android.os.Message;

/**
 * Message 20 comes from the contact load thread when the contacts are loaded; the chooser then
 * searches them.
 */
final class ContactsLoadedHandler extends Handler {
	private NewMessageActivity activity;

	ContactsLoadedHandler(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message message) {
		if (message.what == 20)
			activity.contacts = activity.loader.getContacts();
	}
}
