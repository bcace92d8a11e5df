/*
 * Reinitializes PlusManager from the service whenever the observed settings change, before the
 * base onChange runs. The constructor needs a Looper thread for its Handler.
 */
package cn.m15.isms.service;

import android.database.ContentObserver;
import android.os.Handler;

import cn.m15.isms.util.PlusManager;

final class SettingsObserver extends ContentObserver {

	private IsmsService service;
	
	public SettingsObserver(IsmsService service) {
		super(new Handler());
		this.service = service;
	}
	
	@Override
	public final void onChange(boolean selfChange) {
		PlusManager.init(service);
		
		super.onChange(selfChange);
	}
	

}
