/*
 * Collects phone numbers from the contacts provider, optionally only those newer than a given row
 * id, and hands them to the owning IChatManager as a phone book command for its UI handler.
 */
package cn.m15.isms.xmpp;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import cn.m15.isms.provider.ProviderHelper;
import cn.m15.isms.util.ApiConfig;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Builds owner.phoneBookCommand as "pb:" followed by each distinct encoded number and a comma, so two
 * numbers give "pb:e1,e2,". It then posts message 20 to the UI handler.
 */
final class PhoneNumberLoader
  implements Runnable
{
  private final long sinceId;
  private IChatManager owner;
  private final boolean includeOnlyNew;

  PhoneNumberLoader(IChatManager manager, boolean onlyNew, long lastId)
  {
    this.owner = manager;
    this.includeOnlyNew = onlyNew;
    this.sinceId = lastId;
  }

  public final void run()
  {
    // Cleared first, so the check at the end posts a message only when this run built a command.
    this.owner.phoneBookCommand = "";
    HashSet numbers = new HashSet();
    ContentResolver resolver = this.owner.context.getContentResolver();
    // Rows come newest first, which lets the loop stop at the first row at or below sinceId. With
    // sinceId 50 and ids 53, 52, 50, 49, only 53 and 52 are read.
    Cursor curPhoneNumbers = ProviderHelper.query(owner.context, resolver, 
    		Phone.CONTENT_URI, owner.phoneColumns, null, null, BaseColumns._ID + " DESC");
    if (curPhoneNumbers != null)
    {
      while (curPhoneNumbers.moveToNext())
      {
    	  if ((this.includeOnlyNew) && (curPhoneNumbers.getLong(0) <= this.sinceId)) {
    		  break;
    	  }
        String number = curPhoneNumbers.getString(1);
        if (!TextUtils.isEmpty(number))
          numbers.add(number);
      }
      // lastCheck moves to the first, highest row id only when something was collected, so a run
      // with no new numbers keeps the old mark.
      if (numbers.size() > 0) {
    	if (curPhoneNumbers.moveToFirst()) {
    		owner.lastCheck = curPhoneNumbers.getLong(0);
    	}
        StringBuilder pb = new StringBuilder("pb:");
        // The HashSet drops repeated numbers. Its iteration order, not the query order, decides
        // their order in the command.
        Iterator i = numbers.iterator();
        while (i.hasNext())
        {
          String number = (String)i.next();
          pb.append(ApiConfig.encode(number));
          pb.append(",");
        }
        this.owner.phoneBookCommand = pb.toString();
      }
      curPhoneNumbers.close();
    }

    if (!TextUtils.isEmpty(this.owner.phoneBookCommand))
    {
      Message message = new Message();
      message.what = 20;
      this.owner.uiHandler.sendMessage(message);
    }
  }
}
