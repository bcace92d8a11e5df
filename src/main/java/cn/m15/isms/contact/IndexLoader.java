/*
 * Runnable that loads all contacts into the given ContactManager, but only while its contact list
 * is still empty, and then posts message code 20 to the handler when one was supplied.
 */
package cn.m15.isms.contact;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

final class IndexLoader implements Runnable {
	private ContactManager manager;
	private final Context context;
	private final Handler handler;

	IndexLoader(ContactManager manager, Context context, Handler handler) {
		this.manager = manager;
		this.context = context;
		this.handler = handler;
	}

	@Override
	public final void run() {

		// A second run does not load again, yet the handler is still notified.
		if (manager.contacts.size() == 0) {
			ContactManager.loadAll(manager, context);
		}

		if (handler != null) {
			Message m = new Message();
			m.what = 20;
			handler.sendMessage(m);
		}
	}
}
