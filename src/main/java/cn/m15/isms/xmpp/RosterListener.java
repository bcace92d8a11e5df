/*
 * Handles roster packets by turning each roster item not seen before into a plus contact row and a
 * ContactGroup in the owning IChatManager. It records the presence time and roster version, and
 * matches each item's number against the phone contacts. It then inserts the row, groups the
 * accounts of one contact person together, and registers the account in buddiesByName,
 * buddiesById, buddies and presenceMap. Listeners are notified once, after the whole packet.
 */
package cn.m15.isms.xmpp;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import cn.obvira.data.Contact;
import cn.m15.isms.R;
import cn.m15.isms.provider.PlusContract;
import cn.m15.isms.provider.ProviderHelper;

import java.util.Iterator;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.RosterPacket;

final class RosterListener
implements PacketListener
{
  private IChatManager owner;

  RosterListener(IChatManager manager)
  {
    this.owner = manager;
  }

  public final void processPacket(Packet packet)
  {
	RosterPacket roster = (RosterPacket)packet;
    owner.lastPresenceTime = System.currentTimeMillis();
    owner.context.getSharedPreferences("ismspreferences", Context.MODE_PRIVATE).edit().putString("version", owner.rosterStorage.getVersion()).commit();
    
    ContentValues values = new ContentValues();
    ContentResolver resolver = owner.context.getContentResolver();
    Iterator itemIterator = roster.getRosterItems().iterator();
    while (itemIterator.hasNext())
    {
      RosterPacket.Item item = (RosterPacket.Item)itemIterator.next();
      String jid = item.getUser();
      // The account is the part of the JID before the first @. The user is what follows the
      // account's first dot, or the whole account when there is none, so "x.12345@host" gives
      // account "x.12345" and user "12345".
      String account = jid.split("@")[0];
      
      String user = account.substring(account.indexOf(".") + 1);
      
      // Accounts already in buddiesByName are skipped, so a repeated item changes nothing.
      if (owner.buddiesByName.get(account) == null)
      {
        long personId = 0L;
        String displayName = user;
		
        // The fixed user 15114 gets the helper_name string as its display name instead of its
        // number.
        if (TextUtils.equals(user, "15114")) {
        	displayName = owner.context.getText(R.string.helper_name).toString();
        }
        
        values.clear();
        
        // Matches the number exactly or through non-strict PHONE_NUMBERS_EQUAL. Only the first
        // match is used, and it supplies the person id, name and stored phone.
        Cursor curContact = ProviderHelper.query(owner.context, resolver, Phone.CONTENT_URI, owner.contactColumns, 
        		Phone.NUMBER + "=? OR PHONE_NUMBERS_EQUAL(" + Phone.NUMBER + ", ?, 0)", new String[]{user, user}, null);
        if (curContact != null)
        {
          if (curContact.moveToFirst())
          {
            personId = curContact.getLong(0);
            values.put("person_id", Long.valueOf(personId));
            displayName = curContact.getString(1);
            values.put("nick_name", displayName);
            values.put("phone", curContact.getString(2));
          }
          curContact.close();
        }
        // Without a matching contact, the row keeps the raw user as phone and the display name
        // chosen above.
        if (personId == 0L)
        {
          values.put("phone", user);
          values.put("nick_name", displayName);
        }
        values.put("user_name", account);
        values.put("plus_type", Integer.valueOf(3));
        values.put("datetime", Long.valueOf(System.currentTimeMillis()));
        values.put("my_user_id", this.owner.account);
        
        Uri uri = ProviderHelper.insert(owner.context, resolver, PlusContract.CONTENT_URI, values);
        long accountRowId = 0;
        try {
			// accountRowId stays 0 when the insert returns null or its last path segment is not a
			// number.
			accountRowId = Long.parseLong(uri.getLastPathSegment());
		} catch (Exception e) {
		}
		
        ContactGroup buddy = null;
        if (personId > 0L)
        {
          // A contact that is already grouped gains this account, and every account already in the
          // group has its cached Contact reloaded.
          Object cached = this.owner.buddiesById.get(Long.valueOf(personId));
          if (cached != null)
          {
            buddy = (ContactGroup)cached;
            int size = buddy.accounts.size();
            int i = 0;
            while (i < size)
            {
              String otherUser = (String)buddy.accounts.get(i);
              otherUser = otherUser.substring(otherUser.indexOf(".") + 1);
              
              Contact contact = Contact.get(otherUser, false);
              if (contact != null)
                contact.reload();
              i++;
            }
          }
        }
        if (buddy == null)
        {
          buddy = new ContactGroup();
          buddy.personId = personId;
          buddy.displayName = displayName;
          // All unmatched accounts share personId 0. Each new one therefore replaces the previous
          // entry under key 0 in buddiesById, while still being added to buddies.
          this.owner.buddiesById.put(buddy.personId, buddy);
          this.owner.buddies.add(buddy);
          // Pending messages for a matched contact are sent only when the packet is a roster push
          // of type SET.
          if (personId > 0L)
            if (roster.getType() == IQ.Type.SET)
              IChatManager.sendPendingMessages(owner, personId);
        }
        this.owner.buddiesByName.put(account, buddy);
        buddy.accountRowIds.add(Long.valueOf(accountRowId));
        buddy.accounts.add(account);
        
        Contact userContact = Contact.get(user, false);
        if (userContact != null)
          userContact.reload();
        // Presence starts at 0, which PendingSender treats as unavailable.
        this.owner.presenceMap.put(account, Integer.valueOf(0));
      }
    }
    owner.notifyListeners();
  }
}
