/*
 * Finds message rows newer than the id stored in preferences and broadcasts their ids on the
 * action IsmsService's receiver listens for. It runs under the service's monitor, the same lock
 * sendFirstQueued uses: it reads last_id and last_date, walks ids newest first until it reaches
 * the stored id, and moves the stored marker to the newest row.
 */
package cn.m15.isms.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import cn.m15.isms.provider.MessageColumns;

final class NewSmsQueryTask implements Runnable {
	private InboxObserver observer;
	NewSmsQueryTask(InboxObserver inboxObserver){
		observer = inboxObserver;
	}

     /**
      * True when a row with this exact _id and date exists; a null cursor counts as not found.
      */
     private static boolean hasMessage(IsmsService service, long id, long time) {
        Cursor c = service.getContentResolver().query(MessageColumns.CONTENT_URI, IsmsService.PROJECTION_ID, "_id = ? and date = ?", new String[] {Long.toString(id), Long.toString(time)}, null);
        if (c != null) {
            boolean found;
            if (c.getCount() > 0)
                found = true;
            else
                found = false;

            c.close();
            return found;
        }
        return false;
    }
	
	@Override
	public final void run() {			
		synchronized (observer.service) {
			
			
    SharedPreferences preferences = observer.service.preferences;
    // Both default to 0 when nothing has been stored yet.
    long lastTimestamp = preferences.getLong("last_date", 0);
    long lastId = preferences.getLong("last_id", 0);
    		
    // Sorted by _id descending, so the first row is the newest and the loop below can stop at the
    // first id not above lastId.
    Cursor c = observer.service.getContentResolver().query(MessageColumns.CONTENT_URI, IsmsService.PROJECTION_ID_DATE, null, null, "_id desc");
    List<Long> list = new ArrayList<Long>();
    
    //find first sms id
    if (c != null) {
        if (c.moveToFirst()) {               	           		                
        	long firstId = c.getLong(0);
        	long firstTimestamp = c.getLong(1);
        	
			// If the marker row is gone or its date changed, a non-zero marker jumps to the newest
			// row so no older rows are reported; with lastId 0 it stays 0 and the else branch
			// below reports only the newest row.
			if (!hasMessage(observer.service, lastId, lastTimestamp)) {				
				if (lastId != 0) {
					lastId = firstId;
					preferences.edit().putLong("last_date", firstTimestamp).commit();
					preferences.edit().putLong("last_id", firstId).commit();
				}
			}
			
            // The marker is saved before collecting, but the local lastId keeps its value so the
            // loop still gathers the rows above it. Example: lastId 10 with rows 13, 12, 10 stores
            // 13 and collects 13 and 12.
            if (firstId > lastId) {           	
            	preferences.edit().putLong("last_date", firstTimestamp).commit();
                preferences.edit().putLong("last_id", firstId).commit();      
                                
            }
            
            	
        
        
            if (lastId != 0) {
                do {                                        
                	c.getLong(1);
                	
                    long id = c.getLong(0);
                    if (id > lastId) {
                    	list.add(id);	
                    	
                    } else {
                    	break;
                    }
                } while (c.moveToNext());
                               
            } else {
                list.add(c.getLong(0));
                
            }
            

            int length = list.size();
            long[] smsIds = new long[length];
            // Copies the list to the array in the same newest-first order; the backwards loop
            // still maps each index to itself.
            for (int j = length-1; j >= 0; j--) {         	
            	smsIds[j] = list.get(j);
            }
                    	
            if (length > 0) {
                Intent intent = new Intent();
                // SmsIdsTask walks this array from its end, so the ids are saved oldest first.
                intent.putExtra("smsId", smsIds);
            	intent.setAction("cn.m15.isms.received_send_SMS_get_smsid");
            	observer.service.sendBroadcast(intent);
                
       
            }
        
       }
       // Closed only when the cursor is non-null, since it sits inside the null check.
       c.close();                    
    }				
		}
		
		
		
	}

}
