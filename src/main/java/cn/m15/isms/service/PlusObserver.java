/*
 * Reinitializes PlusManager with the owning service each time the observed content changes.
 * Callbacks run on the Looper of the constructing thread.
 */
package cn.m15.isms.service;

import android.database.ContentObserver;
import android.os.Handler;

import cn.m15.isms.util.PlusManager;

final class PlusObserver extends ContentObserver {
	private IsmsService service;

	public PlusObserver(IsmsService service) {
		// new Handler() binds to the current thread's Looper, so the constructor must run on such
		// a thread.
		super(new Handler());
		this.service = service;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		PlusManager.init(this.service);
	}

}
