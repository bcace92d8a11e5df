/*
 * Tracks outgoing messages awaiting confirmation and deals with those that stay in the outbox too
 * long. addPending records a PendingRequest per message id and starts a timer that runs a
 * TimestampTask immediately and then every 10 seconds. checkTimeouts takes each request older than
 * a minute. It calls resend when IChatManager.connected is set, and otherwise marks the message
 * failed. resend tries to reroute the message to a type 4 plus account through a broadcast;
 * failing that, it sends the stored body as SMS.
 */
package cn.m15.isms.xmpp;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.telephony.SmsManager;
import android.text.TextUtils;

import cn.m15.isms.IsmsApp;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.PlusContract;
import cn.m15.isms.provider.ProviderHelper;
import cn.m15.isms.util.NumberUtils;
import cn.m15.isms.util.PlusManager;

import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class MessageResender {
	private static final String[] personProjection = {
		"person_id", "address", "type"
	};
	private static final String[] userProjection = {
		"user_name"
	};
	private String tag = "IChatMessageResender";
	
	/**
	 * Maps each message id, boxed as a Long, to its PendingRequest. Being a ConcurrentHashMap, it
	 * allows entries to be removed while checkTimeouts iterates its keys.
	 */
	ConcurrentMap pendingMessages = new ConcurrentHashMap();
	long startTime = System.currentTimeMillis();
	private SmsManager smsManager = SmsManager.getDefault();
	private Timer timer = null;
	private TimerTask timerTask = null;
	private static MessageResender instance = null;
	Context context = null;
	private ContentResolver resolver = null;
	/**
	 * Broadcast after a timed-out message is marked failed while offline.
	 */
	private final String notifyAction = "cn.m15.isms.notifycation_check_failed_message";

	private MessageResender() {
		this.context = IsmsApp.getInstance();
        this.resolver = context.getContentResolver();
	}
	
	public static MessageResender getInstance() {
		if (instance == null) {
			instance = new MessageResender();
		}
		return instance;
	}
	
	/**
	 * The body later becomes the SMS text. A timer is started only when
	 * none is running.
	 */
	public final synchronized void addPending(long messageId, String address, String body, long time) {
		PendingRequest pr = new PendingRequest();
		pr.jid = address;
		pr.body = body;
		pr.sentTime  = time;
		// Adding an id that is already pending replaces its request, so the one-minute wait
		// restarts from the new time.
		pendingMessages.put(messageId, pr);
		if (timer == null) {
			setTimerStopped(false);
		}
	}
	
	/**
	 * Does nothing for ids that are not pending. It drops the entry without sending when the
	 * message row is no longer in the outbox.
	 */
	public final void resend(long messageId) {
		Object pr = pendingMessages.get(messageId);
		if (pr == null) {
			return;
		}
		
		if (!isFailedMessage(messageId)) {
			pendingMessages.remove(messageId);
			return;
		}
		
		boolean found = false;
		String address = null;
		long personId = 0;
		Cursor messageCursor = ProviderHelper.query(context, resolver, MessageContract.CONTENT_URI,
	            						personProjection, BaseColumns._ID + "=?",
	            						new String[] {
	            								Long.toString(messageId)
	            						},
	            						null);
		if(messageCursor != null) {
			if (messageCursor.moveToNext()) {
				personId = messageCursor.getLong(0);
				address = messageCursor.getString(1);
				found = true;
			}
			messageCursor.close();
		}
		
		boolean rerouted = false;
		if (found) {
			// A missing person id becomes -1 so the person_id clause below does not match plus
			// rows stored with person_id 0.
			if (personId == 0) {
				personId = -1;
			}
			address = NumberUtils.removeBeforeDot(address);
			String user = "";
    		// Looks for a type 4 plus account matching either the cleaned address or the person
    		// id; the first row's user_name is used.
    		Cursor curContact = ProviderHelper.query(context, resolver, PlusContract.CONTENT_URI,
    								userProjection, "plus_type=? and (phone=? or person_id=?)",
    								new String[] {
    									Integer.toString(4), address, Long.toString(personId)
    								},
    								null);
    		if (curContact != null) {
    			if (curContact.moveToNext()) {
    				user = curContact.getString(0);
    			}
    			curContact.close();
    		}
    		
			// With such an account, the row is switched to plus_type 4, type 6 and the account
			// name. If no send action exists for type 4, the SMS path below overwrites these
			// values with plus_type 1.
			if(!TextUtils.isEmpty(user)) {
				ContentValues values = new ContentValues();
				values.put("plus_type", Integer.valueOf(4));
				values.put("type", Integer.valueOf(6));
				values.put("address", user);
				ProviderHelper.update(context, resolver, MessageContract.CONTENT_URI, values, BaseColumns._ID + "=?", new String[] {Long.toString(messageId)});
				
				Intent intent = new Intent();
				String action = PlusManager.getInstance().getSendAction(4);
				if (!TextUtils.isEmpty(action)){
					rerouted = true;
					intent.setAction(action);
					intent.putExtra("messageId", messageId);
					context.sendBroadcast(intent);
					pendingMessages.remove(messageId);
				}
			}
		}
		
		// fall back to sending the message as plain SMS
    	if (!rerouted) {
			long now = System.currentTimeMillis();
			PendingRequest request = (PendingRequest) pr;
			String jid = request.jid;
			String body = request.body;
			if (TextUtils.isEmpty(jid) || TextUtils.isEmpty(body)) {
				return ;
			}
			jid = NumberUtils.removeBeforeDot(jid);
				Intent intent = new Intent("cn.m15.isms.ICHAT_MESSAGE_RESEND");
				intent.putExtra("messageId", messageId);
				intent.putExtra("address", jid);
				intent.putExtra("body", body);
				intent.putExtra("date", now);
				// The message id as request code gives each resend its own PendingIntent, so
				// the sent result reaches the message it was sent for.
				PendingIntent sentIntent = PendingIntent.getBroadcast(IsmsApp
                        .getInstance(),
                        (int) messageId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            
				if (body != null) {
					// divideMessage splits a body that is too long for one SMS into parts, and
					// each part goes out with the same sentIntent.
					ArrayList<String> messages = smsManager.divideMessage(body);
					String message;
                	for (int i = 0; i < messages.size(); ++i) {
                		message = messages.get(i);
                		smsManager.sendTextMessage(jid, null, message, sentIntent, null);
                		pendingMessages.remove(messageId);
                	}
				}
				
            	// The row then records the SMS route: plus_type 1, type 6, the cleaned number,
            	// buddy_id 0 and the send time.
            	ContentValues values = new ContentValues();
            	values.put("plus_type", Integer.valueOf(1));
            	values.put("type", Integer.valueOf(6));
            	values.put("address", jid);
            	values.put("buddy_id", Integer.valueOf(0));
            	values.put("date", Long.valueOf(now));
            	ProviderHelper.update(IsmsApp.getInstance(), IsmsApp.getInstance().getContentResolver(),
                        MessageContract.CONTENT_URI, values, BaseColumns._ID + "=?", 
                        new String[] {Long.toString(messageId)});
    			pendingMessages.remove(messageId);
    		}
	}
	
	/**
	 * Passing true needs a running timer, since both fields are dereferenced. Passing false
	 * overwrites the fields without cancelling them, so addPending starts a timer only when timer
	 * is null.
	 */
	private void setTimerStopped(boolean stop) {
		if (stop) {
			this.timerTask.cancel();
			this.timer.cancel();
			this.timer = null;
			this.timerTask = null;
		} else {
			this.timer = new Timer();
			this.timerTask = new TimestampTask(this);
			
			// With a delay of 0 and a period of 10000 ms, the first check runs immediately and
			// then every 10 seconds.
			this.timer.schedule(this.timerTask, 0L, 10000L);
		}
	}

	// Handles requests pending for more than a minute; stops the timer when none are left.
	static void checkTimeouts(MessageResender resender, long now) {
		int count = 0;
		for (Long id : (Set<Long>) resender.pendingMessages.keySet()) {
			long messageId = id;
			PendingRequest request = (PendingRequest) resender.pendingMessages.get(messageId);
			// The wait must be strictly more than 60000 ms: with sentTime 1000, a check at now
			// 61000 waits and one at now 61001 handles the message.
			if (request != null && now - request.sentTime > 60000L) {
				if (IChatManager.connected) {
					resender.resend(messageId);
				} else {
					// When offline, a message still in the outbox becomes type 5 and unread, and
					// listeners are told through notifyAction. The entry is dropped in either
					// case.
					if (resender.isFailedMessage(messageId)) {
						ContentValues values = new ContentValues();
						values.put("type", Integer.valueOf(5));
						values.put("read", Integer.valueOf(0));
						ProviderHelper.update(resender.context, resender.context.getContentResolver(),
								MessageContract.CONTENT_URI, values, BaseColumns._ID + "=?",
								new String[] {Long.toString(messageId)});
						Intent intent = new Intent();
						intent.setAction(resender.notifyAction);
						resender.context.sendBroadcast(intent);
					}
					resender.pendingMessages.remove(Long.valueOf(messageId));
				}
			}
			// count rises for every key seen, timed out or not, so the timer stops only on a pass
			// that started with an empty map.
			count++;
		}
		// Locking the resender matches addPending's lock, so a request added during this check is
		// not left without a timer.
		synchronized (resender) {
			if (count == 0 && resender.pendingMessages.isEmpty()) {
				resender.setTimerStopped(true);
			}
		}
	}
	
	// true while the message is still queued in the outbox (type 4)
	final boolean isFailedMessage(long messageId) {
        // type stays -1 when the cursor is null or has no row, so a deleted message counts as not
        // failed. Column 2 of personProjection is type.
        int type = -1;
        Cursor cursor = ProviderHelper.query(context, resolver, MessageContract.CONTENT_URI,
            						personProjection, BaseColumns._ID + "=?",
            						new String[] {
            								Long.toString(messageId)
            						},
            						null);

		if(cursor != null) {
			if (cursor.moveToNext()) {
				type = cursor.getInt(2);
			}
			cursor.close();
		}
		return type == 4;
	}
}
