/*
 * Watches the phone contacts table and, when chat sending is on, flags IChatManager that contacts
 * changed.
 */
package cn.m15.isms.service;

import android.database.ContentObserver;
import android.os.Handler;

import cn.m15.isms.xmpp.IChatManager;

final class ContactsObserver extends ContentObserver {
	private IsmsService service;

	public ContactsObserver(IsmsService service) {
		// new Handler() binds to the constructing thread's looper, which then delivers onChange.
		super(new Handler());
		this.service = service;
	}

	@Override
	public void onChange(boolean selfChange) {		
		if (IChatManager.sendIchat)
			IChatManager.contactsChanged = true;
	}

}
