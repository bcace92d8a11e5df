/*
 * Builds the in-memory contact lists that pinyin search runs on. loadContacts starts an
 * IndexLoader on a new thread. The static loadAll reads numbers from the system contacts provider
 * into phoneContacts, contacts and contactsByNumber, then rows from the PlusContract table into
 * favourites or others. The getters return the live lists, which the loading thread fills in
 * place, and the loading flag is set and cleared around that work.
 */
package cn.m15.isms.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;

import cn.m15.isms.account.SessionManager;
import cn.m15.isms.provider.PlusContract;
import cn.m15.isms.provider.ProviderHelper;
import cn.m15.isms.util.PlusManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;

public final class ContactManager {

	/**
	 * loadAll reads columns by index, so this order fixes what getString(3), getLong(4) and the
	 * others mean.
	 */
	final static String[] contactProjection = { "_id", "contact_id", "display_name", "data1", "photo_id", "starred",
																					"times_contacted" };
	/**
	 * Index 2 (user_name) becomes the number and index 3 (nick_name) the display name; phone is
	 * not read.
	 */
	final static String[] plusProjection = { "plus_type", "person_id", "user_name", "nick_name", "phone" };
	/**
	 * Only a type token for toArray.
	 */
	final static String[] noArgs = new String[0];

	Comparator comparator;
	ArrayList contacts;
	ArrayList phoneContacts;
	ArrayList favourites;
	ArrayList others;
	/**
	 * Keyed by the number with '-' removed; only phone contacts are put here.
	 */
	HashMap contactsByNumber;
	boolean loading;

	public ContactManager() {

		this.loading = false;
		this.comparator = new ResultComparator(this);
		this.contacts = new ArrayList();
		this.phoneContacts = new ArrayList();
		this.favourites = new ArrayList();
		this.others = new ArrayList();
		this.contactsByNumber = new HashMap();

	}

	public final ArrayList getContacts() {

		return this.contacts;

	}

	public final ArrayList getPhoneContacts() {
		return this.phoneContacts;
	}

	public final ArrayList getFavourites() {
		return this.favourites;
	}

	public final ArrayList getOthers() {
		return this.others;
	}

	public final HashMap getNumberMap() {
		return this.contactsByNumber;
	}

	/**
	 * Empties every list and the number map but leaves the loading flag as it is.
	 */
	public final void clearAll() {
		this.contacts.clear();
		this.phoneContacts.clear();
		this.favourites.clear();
		this.others.clear();
		this.contactsByNumber.clear();
	}

	/**
	 * Mode 0 loads on top of the current lists. Mode 1 clears and reloads, but only when no load
	 * is marked in progress, and marks its own at once. Any other mode does nothing.
	 */
	public final void loadContacts(Context context, Handler callback, int mode) {

		switch (mode) {

		case 0:

			startLoad(context, callback);
			break;

		case 1:

			if (!this.loading) {
				this.loading = true;
				clearAll();
				startLoad(context, callback);
			}

			break;
		}

	}

	/**
	 * Each call starts its own thread, so two mode 0 loads can fill the same lists at once.
	 */
	private void startLoad(Context context, Handler callback) {

		Thread thread = new Thread(new IndexLoader(this, context, callback));

		thread.start();

	}

	/**
	 * Nothing is loaded when the pinyin converter fails to init; loading ends false either way.
	 */
	static void loadAll(ContactManager manager, Context context) {

		PinyinConverter converter = new PinyinConverter();

		if (converter.init()) {

			// A mode 1 caller has set the flag already; a mode 0 load sets it here.
			manager.loading = true;
			ContentResolver resolver = context.getContentResolver();
			Cursor cursor = ProviderHelper.query(context, resolver,
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contactProjection, null, null, null);

			if (cursor != null) {

				while (cursor.moveToNext()) {

					// Column 3 is data1, the phone number; rows without one are skipped.
					String rawNumber = cursor.getString(3);

					if (TextUtils.isEmpty(rawNumber)) {
						continue;
					}

					// Only hyphens are removed: "010-1234" becomes "0101234", but a number written
					// with spaces stays a different key.
					String number = rawNumber.replace("-", "");

					// each number is listed only once
					if (manager.contactsByNumber.get(number) != null) {
						continue;
					}

					// A contact with several numbers yields one ContactItem per number, and a
					// number shared by two contacts goes only to the first row read.
					long personId = cursor.getLong(1);
					long photoId = cursor.getLong(4);
					String name = cursor.getString(2);
					ContactItem contact = new ContactItem();
					contact.personId = personId;
					contact.photoId = photoId;
					// An empty name falls back to the number.
					if (!TextUtils.isEmpty(name)) {
						contact.displayName = name;
					} else {
						contact.displayName = number;
					}
					contact.timesContacted = cursor.getInt(6);
					contact.starred = cursor.getInt(5) == 1;

					ContactNumber contactNumber = new ContactNumber();
					contactNumber.number = number;
					contact.numbers.add(contactNumber);

					PinyinKey key = new PinyinKey();
					// Type 1 sends buildDisplayName down its pinyin path.
					key.type = 1;
					key.pinyin = converter.toPinyin(contact.displayName);
					key.text = contact.displayName;
					if (key.pinyin.indexOf('^') != -1) {
						key.hasPolyphone = true;
					}
					contact.addPinyinKey(key);
					contact.names.add(new NameEntry(contact.displayName));

					manager.phoneContacts.add(contact);
					manager.contacts.add(contact);
					manager.contactsByNumber.put(number, contact);
				}

				cursor.close();
			}

			ArrayList selections = new ArrayList();
			ArrayList selectionArgs = new ArrayList();

			// "0" counts as no id. When both ids are present, both clauses are joined with OR,
			// even if they hold the same value.
			if (!TextUtils.isEmpty(PlusManager.myUserId) && !TextUtils.equals(PlusManager.myUserId, "0")) {
				selections.add("my_user_id=?");
				selectionArgs.add(PlusManager.myUserId);
			}

			String sessionUserId = SessionManager.getInstance().getUserId();

			if (!TextUtils.isEmpty(sessionUserId)) {
				selections.add("my_user_id=?");
				selectionArgs.add(sessionUserId);
			}

			// With no id at all the PlusContract table is not queried.
			if (selectionArgs.size() > 0) {

				String selection = TextUtils.join(" OR ", selections);
				Cursor userCursor = ProviderHelper.query(context, resolver, PlusContract.CONTENT_URI,
						plusProjection, selection, (String[]) selectionArgs.toArray(noArgs), null);

				if (userCursor != null) {

					while (userCursor.moveToNext()) {

						int plusType = userCursor.getInt(0);
						String personId = userCursor.getString(1);

						// Rows of type 3 without a person id are skipped. Every other row without one
						// gets person id 0.
						if (plusType == 3 && TextUtils.isEmpty(personId)) {
							continue;
						}

						ContactItem contact = new ContactItem();
						// The person id must be numeric or empty; Long.parseLong throws otherwise.
						contact.personId = TextUtils.isEmpty(personId) ? 0 : Long.parseLong(personId);
						contact.displayName = userCursor.getString(3);

						ContactNumber contactNumber = new ContactNumber();
						contactNumber.number = userCursor.getString(2);
						contact.numbers.add(contactNumber);

						PinyinKey key = new PinyinKey();
						key.type = 1;
						key.pinyin = converter.toPinyin(contact.displayName);
						key.text = contact.displayName;
						if (key.pinyin.indexOf('^') != -1) {
							key.hasPolyphone = true;
						}
						contact.addPinyinKey(key);
						contact.names.add(new NameEntry(contact.displayName));

						// Type 4 rows join both favourites and contacts; every other type goes
						// only to others.
						if (plusType == 4) {
							manager.favourites.add(contact);
							manager.contacts.add(contact);
						} else {
							manager.others.add(contact);
						}
					}

					userCursor.close();
				}
			}

			try {
				// Only phoneContacts and favourites are sorted; contacts and others keep reading
				// order.
				Collections.sort(manager.phoneContacts, manager.comparator);
				Collections.sort(manager.favourites, manager.comparator);
			} catch (ConcurrentModificationException e) {
				// lists changed while sorting; they stay unsorted
			}

			System.gc();
		}
		// Reached also when the converter fails to init, so a normal return always leaves loading
		// false.
		manager.loading = false;

	}

}
