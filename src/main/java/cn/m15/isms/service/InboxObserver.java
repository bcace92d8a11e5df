/*
 * Reacts to changes under the message URI by running NewSmsQueryTask on a fresh thread, keeping
 * the query off the observer's thread.
 */
package cn.m15.isms.service;

import android.database.ContentObserver;
import android.os.Handler;

final class InboxObserver extends ContentObserver {
	final IsmsService service;

	public InboxObserver(IsmsService service) {
		super(new Handler());
		this.service = service;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);		
		new Thread(new NewSmsQueryTask(this)).start();
	}

}
