/*
 * Background service that owns the app's SMS send queue and the observers and receivers that react
 * to message, plus, settings and contact changes. onCreate registers a MessageDispatchReceiver for
 * many app and network actions, four content observers and a background HandlerThread; onDestroy
 * undoes all of these. onStart stores each forwarded intent's result code in lastResultCode and
 * posts the intent to IsmsHandler on that thread. sendFirstQueued takes the oldest queued message
 * and sends it, with isSending marking a send in flight until the handler sees its MESSAGE_SENT
 * result.
 */
package cn.m15.isms.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import cn.m15.isms.provider.MessageColumns;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.PlusContract;
import cn.m15.isms.provider.ProviderHelper;
import cn.m15.isms.provider.SettingsContract;
import cn.m15.isms.provider.SyncHelper;
import cn.m15.isms.transaction.MessagingNotification;
import cn.m15.isms.transaction.SmsMessageSender;
import cn.m15.isms.transaction.SmsReceiver;
import cn.m15.isms.transaction.SmsSingleRecipientSender;
import cn.m15.isms.xmpp.IChatManager;

public class IsmsService extends Service {


    private IsmsHandler mHandler;
    private Looper mLooper;
    
	/**
	 * Result extra of the latest intent passed to onStart; IsmsHandler reads it to decide which
	 * box a sent message goes to.
	 */
	int lastResultCode;
	/**
	 * True from a sendMessage call that did not throw until IsmsHandler handles MESSAGE_SENT;
	 * while true, SEND_MESSAGE does not start another send.
	 */
	boolean isSending;

    /**
     * Column order matters: sendFirstQueued reads _id, thread_id, address, body and status by
     * indexes 0 to 4.
     */
    private static final String[] PROJECTION_SEND_QUEUE = { "_id", "thread_id", "address", "body", "status", "type" };
    // queued messages (type 6) of plus type 1
    private static final String[] SEND_QUEUE_ARGS = { String.valueOf(6), String.valueOf(1) };
    private static final String[] PROJECTION_INBOX = { "address", "date", "read", "body", "status", "type" };
    
    String TAG = "IsmsService";
    
    private InboxObserver inboxObserver = null;
    private PlusObserver plusObserver = null;
    private SettingsObserver settingsObserver = null;
    private ContactsObserver contactsObserver = null;


    /**
     * Holds last_id and last_date for NewSmsQueryTask; stays null if opening the preferences
     * throws.
     */
    SharedPreferences preferences = null;
    
    /**
     * Registered twice in onCreate, once per filter; the single unregisterReceiver in onDestroy
     * removes both registrations.
     */
    private BroadcastReceiver receiver = new MessageDispatchReceiver(this);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                String action = intent.getAction();
                // Only the status-sync action is handled here; super.onStartCommand calls onStart,
                // which forwards the other intents to the handler.
                if ("cn.m15.isms.SYNC_MESSAGE_STATUS".equals(action))
                    SyncHelper.startStatusSync(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        try {
        	preferences = getSharedPreferences("ismspreferences", MODE_PRIVATE);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.m15.plus.receive_pop_start");
        filter.addAction("cn.m15.plus.receive_message");
        filter.addAction("cn.m15.plus.receive_message_status");
        filter.addAction("cn.m15.plus.recevie_buddy_list");
        filter.addAction("cn.m15.isms.received_send_SMS_get_smsid");
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        filter.addAction("cn.m15.isms.ICHAT_MESSAGE_RESEND");
        filter.addAction("cn.m15.isms.REGISTER_MESSAGE_SEND");
        
        filter.addAction("cn.m15.isms.ICHAT_SEND");
        filter.addAction("cn.m15.isms.ICHAT_READ");
        filter.addAction("cn.m15.isms.ICHAT_RECEIVE");
        filter.addAction("cn.m15.isms.ICHAT_SEND_GAME");
        filter.addAction("cn.m15.isms.notifycation_check_failed_message");
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        IntentFilter packageRemoved = new IntentFilter();
        packageRemoved.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package-removed broadcasts carry a package: data URI, so they need their own filter with
        // that scheme; the action-only filter would not match them.
        packageRemoved.addDataScheme("package");
        registerReceiver(receiver, filter);
        registerReceiver(receiver, packageRemoved);
        
        ContentResolver resolver = getContentResolver();
        if (inboxObserver == null) {
        	inboxObserver = new InboxObserver(this);
        	// Descendants are included, so changes on any row URI under the message table also
        	// fire; the contacts observer below listens to the exact phone URI only.
        	resolver.registerContentObserver(MessageColumns.CONTENT_URI, true, inboxObserver);
        }
        
        if (plusObserver == null) {
        	plusObserver = new PlusObserver(this);
        	resolver.registerContentObserver(PlusContract.CONTENT_URI, true, plusObserver);
        }
        
        if (settingsObserver == null) {
        	settingsObserver = new SettingsObserver(this);
        	resolver.registerContentObserver(SettingsContract.CONTENT_URI, true, settingsObserver);
        }
        
        if (contactsObserver == null) {
        	contactsObserver = new ContactsObserver(this);
        	resolver.registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, false, contactsObserver)	;
        }
  
        // IsmsHandler runs its database and send work on this background-priority thread instead
        // of the main thread; onDestroy quits its looper.
        HandlerThread thread = new HandlerThread("iSMS",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
 
        
        mLooper = thread.getLooper();
        mHandler = new IsmsHandler(this, mLooper);
        
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
 
        // Null intents and SMS_RECEIVED intents are dropped here and never reach IsmsHandler.
        if (intent == null || TextUtils.equals("android.provider.Telephony.SMS_RECEIVED", intent.getAction()))
        	return;
        
        // A missing result extra gives 0, which in IsmsHandler is neither RESULT_OK (-1) nor 2, 4
        // or 6, so such a message is moved to failed.
        lastResultCode = intent != null ? intent.getIntExtra("result", 0) : 0;
        
        Message msg = mHandler.obtainMessage();
        // IsmsHandler reads only obj; arg1 carries startId.
        msg.arg1 = startId;
        msg.obj = intent;
        mHandler.sendMessage(msg);
        
    }
   
    @Override
    public void onDestroy() {
        super.onDestroy();
        ContentResolver resolver = getContentResolver();
        resolver.unregisterContentObserver(inboxObserver);
        resolver.unregisterContentObserver(plusObserver);
        resolver.unregisterContentObserver(settingsObserver);
        resolver.unregisterContentObserver(contactsObserver);
        unregisterReceiver(receiver);
        // Ends the HandlerThread's loop; messages still queued there are not handled.
        mLooper.quit();
    }
         
    /**
     * Synchronized on the service, the same lock NewSmsQueryTask takes, so the two never run
     * together. Each call sends at most one message: the oldest row with type 6 and plus_type 1.
     */
    synchronized final void sendFirstQueued() {
    	
    	boolean sendNextMsg = false;
        String body = "";
        String toNum = "";
        int threadId = 0;
        long status = 0;
        
        // oldest queued message first
        Uri msgUri = MessageContract.CONTENT_URI;
   
        // A null cursor and an empty result are both treated as an empty queue.
        Cursor c = ProviderHelper.query(this, getContentResolver(), msgUri, PROJECTION_SEND_QUEUE, "type=? and plus_type=?",
        		SEND_QUEUE_ARGS, "date ASC");
    	
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    body = c.getString(3);
                    toNum = c.getString(2);
                    threadId = c.getInt(1);
                    status = c.getInt(4);
                    msgUri = ContentUris.withAppendedId(MessageContract.CONTENT_URI, c.getInt(0));
                    
                 
                    // The boolean argument is true only when the stored status is 64.
                    SmsMessageSender sender = new SmsSingleRecipientSender(this, toNum, body, threadId, status == 64, msgUri);
                    try {
                        // isSending and sendNextMsg are set only if sendMessage returns without
                        // throwing.
                        sender.sendMessage(-1);
                        isSending = true;
                        sendNextMsg = true;
                        
                        IChatManager imanager = IChatManager.getInstance();
                        
                        // Opens the chat connection only when chat sending and intelligent connect
                        // are both on and the recipient is a known buddy.
                        Boolean buddy = IChatManager.sendIchat && IChatManager.intelligentConnect && imanager.hasBuddy(toNum);
                        
                        if (buddy) {
                        	imanager.connect(null, true);
                        }
                    } catch (Exception e) {
                        // On a throwing send the message moves to box 5 with error 1, and
                        // sendNextMsg false keeps the service-state receiver registered.
                        Log.e(TAG,"sendFirstQueuedMessage: failed to send message " + msgUri + ", caught ", e);
                        isSending = false;
                        sendNextMsg = false;
                        moveToFailed(msgUri, 1);
                    }
                }else {
                	// An empty queue counts as done, so the service-state receiver is dropped
                	// below.
                	sendNextMsg = true;
                }
            } finally {
                c.close();
            }
        } else {
        	sendNextMsg = true;
        }
        
        // True after a send that did not throw, or when the queue was empty or unreadable.
        if (sendNextMsg == true) {
            unregisterServiceStateReceiver();
        }
    }
    
    /**
     * Removes the SmsReceiver singleton that IsmsHandler registers for SERVICE_STATE; called
     * before each such registration and when sendFirstQueued finishes with sendNextMsg true.
     */
    final void unregisterServiceStateReceiver() {    
        if (Log.isLoggable("ISMS:transaction", Log.VERBOSE)) {
            Log.v(TAG, "unRegisterForServiceStateChanges");
        }
        try {
            getApplicationContext().unregisterReceiver(SmsReceiver.getInstance());
        } catch (IllegalArgumentException e) {
            // Allow un-matched register-unregister calls
        }
    }
    
    /**
     * Box 5 is the failed box; type becomes moveMessage's error argument, and a send-failed
     * notification follows.
     */
    final void moveToFailed(Uri uri, int type) {
        MessageColumns.moveMessage(this, uri, 5, type);
        MessagingNotification.notifySendFailed(this, true);
    }

    /**
     * Looks up a system SMS id in the message table: 1 if it is stored with the given date,
     * 2 if it is only stored with another date, 3 if it is not stored.
     */
    static int findSmsIdState(IsmsService service, long smsId, long date) {
        Cursor c = service.getContentResolver().query(MessageContract.CONTENT_URI, PROJECTION_SMS_ID_ONLY, "sms_id=? and date=? ",
                new String[] { Long.toString(smsId), Long.toString(date) }, null);
        int state;
        if (c != null) {
            state = c.getCount() > 0 ? 1 : 3;
            c.close();
        } else {
            state = 3;
        }
        // The second query runs only when no row matched both sms_id and date; a null first cursor
        // counts as no match. Example: smsId 7 stored only with another date gives 3 from the
        // first query, then 2.
        if (state == 3) {
            Cursor idCursor = service.getContentResolver().query(MessageContract.CONTENT_URI, PROJECTION_SMS_ID, "sms_id=?",
                    new String[] { Long.toString(smsId) }, null);
            if (idCursor != null) {
                state = idCursor.getCount() > 0 ? 2 : state;
                idCursor.close();
            }
        }
        return state;
    }
    
	/**
	 * NewSmsQueryTask reads _id at index 0 and date at index 1 from this projection.
	 */
	static final String[] PROJECTION_ID_DATE = new String[] { "_id", "date" };
	/**
	 * ReceiveTask and ReceiveLogTask read thread_id at index 0 and plus_type at index 1.
	 */
	static final String[] PROJECTION_THREAD_PLUS = new String[] { "thread_id", "plus_type" };
	static final String[] PROJECTION_SMS_ID = new String[] { "sms_id" };
	static final String[] PROJECTION_SMS_ID_ONLY = new String[] { "sms_id" };
	static final String[] PROJECTION_ID = new String[] { "_id" };
    static final String[] PROJECTION_FULL_MESSAGE = new String[] { "_id", "thread_id", 
		"address", "person", "date", "read", "status", 
		"type", "subject", "body" };
    
    static final String[] PROJECTION_THREAD_ID = new String[] { "thread_id" };
	
}
