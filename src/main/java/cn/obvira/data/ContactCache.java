/*
 * Keeps one shared Contact object per address, grouped in buckets, and loads it from the system
 * contacts database and the app's channel table. getContact finds or creates the entry through
 * findOrCreateContact. If the entry is stale and no query is running, getContact sets queryPending
 * and runs a ContactRefreshTask inline or puts it on the queue. updateContact queries the contact
 * again by email or phone, copies any changed fields onto the shared object, tells the registered
 * listeners, and clears queryPending with notifyAll so blocked callers wake. markAllStale flags
 * every cached entry so the next getContact reloads it.
 */
package cn.obvira.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import cn.m15.isms.R;
import cn.m15.isms.provider.PlusContract;
import cn.m15.isms.provider.ProviderHelper;
import cn.m15.isms.util.PlusManager;
import cn.m15.isms.xmpp.IChatManager;

import java.nio.Buffer;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

final class ContactCache {
  private static final Uri dataUri = ContactsContract.Data.CONTENT_URI;
  /**
   * Read by index: 0 the number, 1 its label, 2 the display name, 3 the contact id, 4 the photo
   * id. The same order serves both the Data query and the query for the contact's other numbers.
   */
  private static final String[] phoneProjection = {
      "data1", "data3", "display_name", "contact_id", "photo_id"
  };
  /**
   * Read by index: 0 the channel row id (stored as buddyId), 1 the person id, 2 the user name used
   * as the channel address, 3 the plus type, 4 the nick name, 5 a phone number.
   */
  private static final String[] channelProjection = {
      "_id", "person_id", "user_name", "plus_type", "nick_name", "phone"
  };
  private static final Uri emailUri = ContactsContract.Data.CONTENT_URI;
  /**
   * Read by index: 0 the name from data4, 2 the contact id, 3 the display name used when data4 is
   * empty.
   */
  private static final String[] emailProjection = {
      "data4", "contact_presence", "contact_id", "display_name"
  };
  /**
   * Shared by all instances and holds up to five digits. It is only written inside
   * findOrCreateContact's synchronized block.
   */
  private static CharBuffer scratchBuffer = CharBuffer.allocate(5);
  /**
   * Receives refresh tasks when getContact must not block.
   */
  private final MessageQueue executor = new MessageQueue();
  /**
   * Maps a bucket key to an ArrayList of Contact objects. Email and sip addresses use the full
   * address as the key; phone numbers use up to five trailing digits, so several numbers can share
   * one bucket.
   */
  private final HashMap contactsByKey = new HashMap();
  final Context context;

  ContactCache(Context context) {
    this.context = context;
  }

  final void dump() {
    synchronized (this) {
      Iterator keyIterator = this.contactsByKey.keySet().iterator();
      while (keyIterator.hasNext()) {
        ArrayList bucket = (ArrayList) this.contactsByKey.get((String) keyIterator.next());
        Iterator contactIterator = bucket.iterator();
        while (contactIterator.hasNext())
          contactIterator.next();
      }
    }
  }

  /**
   * Returns the cached object at once, and a null or empty number maps to the "" entry. With
   * canBlock true the caller first waits out any running query, and a stale entry is refreshed on
   * the calling thread before returning. With canBlock false the refresh is queued, and the
   * returned object is filled in later.
   */
  public final Contact getContact(String number, boolean canBlock) {
    Contact contact = findOrCreateContact(TextUtils.isEmpty(number) ? "" : number);
    ContactRefreshTask task = null;
    synchronized (contact) {
      // An interrupt is swallowed and queryPending is checked again, so a blocking caller only
      // leaves once the pending query has finished.
      while (canBlock && contact.queryPending)
        try {
          contact.wait();
        } catch (InterruptedException e) {
        }
      // Clearing isStale and setting queryPending under the same lock means only one caller
      // creates the task for a given contact.
      if (contact.isStale && !contact.queryPending) {
        contact.isStale = false;
        task = new ContactRefreshTask(this, contact);
        contact.queryPending = true;
      }
    }

    if (task != null) {
      if (canBlock)
        task.run();
    	else
        this.executor.enqueue(task);
    }

    return contact;
  }

  // Reloads the contact and copies the fresh data over it when anything changed.
  static void updateContact(ContactCache cache, Contact contact) {
    if (contact == null)
      return;
    String number = contact.number;
    Contact freshContact;
    try {
      if (MessageUtils.isEmailAddress(number))
        freshContact = cache.queryContactByEmail(number);
      else
        freshContact = cache.queryContactByPhone(number);
    } catch (RuntimeException e) {
      // A failed query leaves the contact as it was but still clears the flag, which releases
      // getContact callers blocked in wait.
      synchronized (contact) {
        contact.queryPending = false;
        contact.notifyAll();
      }
      return;
    }
    synchronized (contact) {
      boolean changed;
      // Compares name, label, person id, photo id, then channels by position, and the first
      // difference ends the checks. emptyIfNull makes null and empty names or labels equal. The
      // number is not compared, but it is copied when anything else changed.
      if (!Contact.emptyIfNull(contact.name).equals(Contact.emptyIfNull(freshContact.name))) {
        changed = true;
      } else if (!Contact.emptyIfNull(contact.label).equals(Contact.emptyIfNull(freshContact.label))) {
        changed = true;
      } else if (contact.mPersonId != freshContact.mPersonId) {
        changed = true;
      } else if (contact.mPhotoId != freshContact.mPhotoId) {
        changed = true;
      } else {
        int size = contact.channels.size();
        if (size == freshContact.channels.size()) {
          changed = false;
          for (int idx = 0; idx < size; idx++) {
            if (!((Channel) contact.channels.get(idx)).equals((Channel) freshContact.channels.get(idx))) {
              changed = true;
              break;
            }
          }
        } else {
          changed = true;
        }
      }
      if (changed) {
        contact.number = freshContact.number;
        contact.label = freshContact.label;
        contact.mPersonId = freshContact.mPersonId;
        contact.mPhotoId = freshContact.mPhotoId;
        // A number MessageUtils reports as local is named with the R.string.me resource instead of
        // the looked-up name.
        if (MessageUtils.isLocalNumber(contact.number))
          contact.name = cache.context.getString(R.string.me);
        else
          contact.name = freshContact.name;
        contact.refreshNameAndNumber();
        int size = freshContact.channels.size();
        contact.channels.clear();
        for (int idx = 0; idx < size; idx++) {
          // Copying through the Channel copy constructor keeps the cached contact from sharing
          // Channel objects with the query result.
          Channel channel = new Channel((Channel) freshContact.channels.get(idx));
          contact.channels.add(channel);
        }
        // If the fresh list is empty, the previous defaultChannel stays.
        if (contact.channels.size() > 0)
          contact.defaultChannel = (Channel) contact.channels.get(0);
        HashSet listeners;
        synchronized (Contact.listeners) {
          // Listeners run on a copy taken under the Contact.listeners lock, so the callbacks do
          // not hold that lock. They do run while this contact's lock is held.
          listeners = (HashSet) Contact.listeners.clone();
        }
        Iterator listenerIterator = listeners.iterator();
        while (listenerIterator.hasNext())
          ((Contact.UpdateListener) listenerIterator.next()).onUpdate(contact);
      }
      synchronized (contact) {
        contact.queryPending = false;
        contact.notifyAll();
      }
    }
  }

  /**
   * Builds a new Contact in up to four steps, each adding to contact.channels. First it looks up
   * the system contact for a phone number, then the app channels tied to that number or person,
   * then the person's other phone numbers. Last, it adds a fallback channel when nothing was
   * found. A person id found in an earlier step widens the later queries.
   */
  final Contact queryContactByPhone(String address) {
    ContentResolver resolver = this.context.getContentResolver();
    // Taken before the number is replaced by its stored form, so it can decide below whether the
    // prefixed number needs its own channel.
    boolean hasPrefix = address.startsWith("12520");
    boolean isSip = false;
    String number;
    Contact contact;
    if (MessageUtils.isPhoneNumber(address)) {
      number = PhoneNumberUtils.stripSeparators(address);
      contact = new Contact(number);
      // A phone number always gets this plus type 1 channel, so the fallback at the end never
      // applies to phone numbers.
      Channel phoneChannel = new Channel();
      phoneChannel.plusType = 1;
      phoneChannel.address = number;
      contact.channels.add(phoneChannel);
      String where = "PHONE_NUMBERS_EQUAL(data1,?) AND mimetype='vnd.android.cursor.item/phone_v2' AND raw_contact_id IN (SELECT raw_contact_id  FROM phone_lookup WHERE normalized_number GLOB('+*'))";
	  where = where.replace("+", PhoneNumberUtils.toCallerIDMinMatch(number));
	  String selectArgs[] = { number };
	  Cursor phoneCursor = resolver.query(dataUri,
	      phoneProjection, where, selectArgs, null);
      if (phoneCursor != null) {
        try {
          // Only the first matching row is used.
          if (phoneCursor.moveToFirst()) {
            synchronized (contact) {
              contact.label = phoneCursor.getString(1);
              contact.name = phoneCursor.getString(2);
              contact.mPersonId = phoneCursor.getLong(3);
              contact.mPhotoId = phoneCursor.getLong(4);
              String phone = phoneCursor.getString(0);
              contact.number = phone;
              phoneChannel.address = phone;
              phoneChannel.buddyId = contact.mPersonId;
              phoneChannel.name = contact.name;
              // When the address starts with 12520 but the stored number does not, the contact
              // keeps two plus type 1 channels: the stored number and the prefixed one.
              if (hasPrefix && !phone.startsWith("12520")) {
                Channel channel = new Channel();
                channel.plusType = 1;
                channel.address = number;
                channel.buddyId = contact.mPersonId;
                channel.name = contact.name;
                contact.channels.add(channel);
              }
            }
          }
        } finally {
          phoneCursor.close();
        }
      }
    } else {
    	isSip = address.startsWith("sip");
    	contact = new Contact(address);
    	number = address;
    }

    boolean nameFromChannel = false;
    String myUserId = PlusManager.myUserId;
    String iChatAccount = IChatManager.account;
    // Missing ids are bound as "0". myUserId is matched for plus type 4 rows and iChatAccount for
    // plus type 3 rows.
    if (TextUtils.isEmpty(myUserId)) {
      myUserId = "0";
    }
    if (TextUtils.isEmpty(iChatAccount)) {
      iChatAccount = "0";
    }
    Cursor channelCursor;
    // With a known person id, rows also match by person_id; otherwise they match only by the
    // number in user_name or phone.
    if (contact.mPersonId > 0) {
      String args[] = { Long.toString(contact.mPersonId), number, number, myUserId, iChatAccount };
      channelCursor = resolver.query(
          PlusContract.CONTENT_URI_CHANNELS,
          channelProjection,
          "(person_id=? OR PHONE_NUMBERS_EQUAL(user_name,?) OR PHONE_NUMBERS_EQUAL(phone,?)) AND ((my_user_id=? AND plus_type=4) OR (plus_type=3 AND my_user_id=?))",
          args, null);
    } else {
      String args[] = { number, number, myUserId, iChatAccount };
      channelCursor = resolver.query(
          PlusContract.CONTENT_URI_CHANNELS,
          channelProjection,
          "(PHONE_NUMBERS_EQUAL(user_name,?) OR PHONE_NUMBERS_EQUAL(phone,?)) AND ((my_user_id=? AND plus_type=4) OR (plus_type=3 AND my_user_id=?))",
          args, null);
    }
    if (channelCursor != null) {
      try {
        synchronized (contact) {
          while (channelCursor.moveToNext()) {
            Channel channel = new Channel();
            channel.buddyId = channelCursor.getLong(0);
            channel.plusType = channelCursor.getInt(3);
            channel.address = channelCursor.getString(2);
            channel.name = channelCursor.getString(4);
            contact.channels.add(channel);
            // Only rows read while no person id is known can supply one. After a row gives a
            // positive person_id, later rows add no extra phone channel for a sip address.
            if (contact.mPersonId == 0L) {
              long personId = channelCursor.getLong(1);
              if (personId > 0L)
                contact.mPersonId = personId;
              String phoneNumber = channelCursor.getString(5);
              // A sip address gains a plus type 1 channel for the row's phone column unless that
              // column is null or "0".
              if (isSip && phoneNumber != null && !phoneNumber.equals("0")) {
                Channel phoneChannel = new Channel();
                phoneChannel.buddyId = channel.buddyId;
                phoneChannel.address = phoneNumber;
                phoneChannel.plusType = 1;
                phoneChannel.name = channel.name;
                contact.channels.add(phoneChannel);
              }
            }
            // nameFromChannel marks a name taken from a channel, which the system contact name found
            // below may still replace.
            if (TextUtils.isEmpty(contact.name) && !TextUtils.isEmpty(channel.name)) {
              contact.name = channel.name;
              nameFromChannel = true;
            }
          }
        }
      } finally {
        channelCursor.close();
      }

	}

    if (contact.mPersonId > 0) {
      // Excluding the queried number leaves the contact's other numbers. Exact duplicate strings
      // are added once.
      String[] args = { Long.toString(contact.mPersonId), number };
      Cursor numberCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
          phoneProjection,
          "contact_id=? AND NOT PHONE_NUMBERS_EQUAL(data1,?)", args, null);
      if (numberCursor != null) {
        synchronized (contact) {
          HashSet addresses = new HashSet();
          while (numberCursor.moveToNext()) {
            String phone = numberCursor.getString(0);
            if (!addresses.contains(phone)) {
              addresses.add(phone);
              Channel phoneChannel = new Channel();
              phoneChannel.plusType = 1;
              phoneChannel.address = phone;
              phoneChannel.buddyId = contact.mPersonId;
              phoneChannel.name = numberCursor.getString(2);

              contact.channels.add(phoneChannel);
              // A photo id comes from these rows only when the Data lookup gave none.
              if (contact.mPhotoId == 0L)
                contact.mPhotoId = numberCursor.getLong(4);
              // Only the first non-empty row name replaces a channel-derived name. nameFromChannel
              // is cleared after that.
              if (!nameFromChannel || TextUtils.isEmpty(phoneChannel.name))
                continue;
              contact.name = phoneChannel.name;
              nameFromChannel = false;
            }
          }
        }
        numberCursor.close();
      }
    }

    // Reached only for non-phone addresses that matched no channel rows.
    if (contact.channels.size() == 0) {
      synchronized (contact) {
        Channel channel = new Channel();
        channel.address = address;
        if (isSip) {
          channel.plusType = 4;
          // The name is the text between the first ":" and the first "@", so "sip:user@host" gives
          // "user". Without "@" the name runs to the end, and without ":" it starts at 0.
          contact.name = number.substring(number.indexOf(":") + 1,
              number.indexOf("@") < 0 ? number.length() : number.indexOf("@"));
        } else {
          channel.plusType = 1;
        }
        contact.channels.add(channel);
      }
    }

    return contact;
  }

  /**
   * Each matching row overwrites the person id and, when non-empty, the name, so the last row
   * wins. The result never has channels.
   */
  final Contact queryContactByEmail(String email) {
    Contact contact = new Contact(email);
    Cursor emailCursor = ProviderHelper.query(this.context, this.context.getContentResolver(), emailUri, emailProjection, "UPPER(data1)=UPPER(?) AND mimetype='vnd.android.cursor.item/email_v2'", new String[] { email }, null);
    if (emailCursor != null) {
      try {
        while (emailCursor.moveToNext())
          synchronized (contact) {
            contact.mPersonId = emailCursor.getLong(2);
            String emailName = emailCursor.getString(0);
            if (TextUtils.isEmpty(emailName))
              emailName = emailCursor.getString(3);
            if (!TextUtils.isEmpty(emailName)) {
              contact.name = emailName;
            }
          }
      } finally {
        emailCursor.close();
      }
    }
    return contact;
  }

  /**
   * Returns the cached contact for key, or adds a new one to its bucket. Email and sip keys match
   * only by exact string. Phone keys match within the bucket through PhoneNumberUtils.compare, so
   * different spellings of one number share an entry.
   */
  private Contact findOrCreateContact(String key) {
    synchronized (this) {
      boolean fullKey = (MessageUtils.isEmailAddress(key)) || (key.startsWith("sip"));
      String bucketKey = key;
      if (!fullKey) {
        // Phone numbers are keyed by their last five digits.
        CharBuffer buffer = scratchBuffer;
        ((Buffer) buffer).clear();
        ((Buffer) buffer).mark();
        int digits = 0;
        int pos = key.length();
        // Digits are taken from the end of the key, so the bucket key is the last five digits
        // reversed: "138-0013-8000" gives "00083". Fewer digits give a shorter key, and a key with
        // no digits, such as "", is used as it stands.
        while (--pos >= 0) {
          char c = key.charAt(pos);
          if (!Character.isDigit(c))
            continue;
          buffer.put(c);
          digits++;
          if (digits != 5)
            continue;
          break;
        }

        ((Buffer) buffer).reset();
        // reset returns to the mark at 0, so toString starts at the first digit written, and
        // substring trims it to the digits actually written.
        if (digits > 0) {
          bucketKey = buffer.toString().substring(0, digits);
        }
      }
      ArrayList bucket = (ArrayList) this.contactsByKey.get(bucketKey);
      if (bucket != null) {
        int size = bucket.size();
        for (int i = 0; i < size; i++) {
          Contact contact = (Contact) bucket.get(i);
          if ((fullKey) && (!key.equals(contact.number)))
            continue;
          if (fullKey)
            return contact;
          if (PhoneNumberUtils.compare(key, contact.number)) {
            return contact;
          }
        }

      } else {
        bucket = new ArrayList();
        this.contactsByKey.put(bucketKey, bucket);
      }
      Contact contact = new Contact(key);
      bucket.add(contact);
      return contact;
    }
  }

  /**
   * Only sets flags; each entry reloads when getContact is next called for it.
   */
  final void markAllStale() {
    synchronized (this) {
      Iterator bucketIterator = this.contactsByKey.values().iterator();
      while (bucketIterator.hasNext()) {
        ArrayList bucket = (ArrayList) bucketIterator.next();
        Iterator contactIterator = bucket.iterator();
        while (contactIterator.hasNext()) {
          Contact contact = (Contact) contactIterator.next();
          synchronized (contact) {
            contact.isStale = true;
          }
        }
      }
    }
  }
}
