package cn.m15.isms.contact;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

final class IndexLoader implements Runnable {
	private ContactManager searcher;
	private final Context context;
	private final Handler handler;

	IndexLoader(ContactManager searcher, Context context, Handler handler) {
		this.searcher = searcher;
		this.context = context;
		this.handler = handler;
	}

	/**
	 * Loads contacts only if none are loaded yet, then notifies the handler with what 20 if there
	 * is one.
	 */
	@Override
	public final void run() {

		if (searcher.contacts.size() == 0) {
			ContactManager.loadAll(searcher, context);
		}

		if (handler != null) {
			Message m = new Message();
			m.what = 20;
			handler.sendMessage(m);
		}
	}
}
