/*
 * Processes, on the service's background looper, the intents that IsmsService.onStart forwards:
 * SMS sent results, send requests, boot completion and service-state changes. For a sent result it
 * reads the result code the service stored, then moves the message to the sent, queued or failed
 * box and may start the next queued send. Every path, including null or empty-action intents and
 * unmatched actions, ends with SmsReceiver.finishStartingService.
 */
package cn.m15.isms.service;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import cn.m15.isms.provider.MessageColumns;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.ProviderHelper;
import cn.m15.isms.transaction.MessagingNotification;
import cn.m15.isms.transaction.SmsReceiver;

final class IsmsHandler extends Handler {
	private IsmsService service;
	
	public IsmsHandler(IsmsService service, Looper looper) {
		super(looper);
		this.service = service;
		
		
	}
	
	@Override
	public final void handleMessage(Message msg) {
        Intent intent = (Intent) msg.obj;

        if (intent == null) {
        	SmsReceiver.finishStartingService();
        	return;
        }
	    
        String action = intent.getAction();
        
        if (TextUtils.isEmpty(action)) {
        	SmsReceiver.finishStartingService();
      	    return;
        }
       
        // Defaults to 0 when missing; passed along to every box move in the sent branch.
        int error = intent.getIntExtra("errorCode", 0);
        
       
        if ("com.android.mms.transaction.MESSAGE_SENT".equals(intent.getAction())) {
            
  
      	  Uri messageUri = intent.getData();
      	  
      	  // Cleared first so the SEND_MESSAGE branch, which skips sendFirstQueued while isSending
      	  // is true, can start sends again.
      	  service.isSending = false;
      	  
      	  boolean sendNextMsg = intent.getBooleanExtra("SendNextMsg", false);
      	  
      	  // lastResultCode was set by IsmsService.onStart from this intent's result extra before
      	  // the message was posted.
      	  if (service.lastResultCode == Activity.RESULT_OK) {
        	  // Box 2 is the sent folder, as the log text says.
        	  if (!MessageColumns.moveMessage(service, messageUri, 2, error)) {
                  Log.e(service.TAG,"handleSmsSent: failed to move message " + messageUri + " to sent folder");
              }
          
              if (sendNextMsg) {
                  service.sendFirstQueued();
              }

              MessagingNotification.updateSendFailedNotification(service);
          } else if ((SmsManager.RESULT_ERROR_RADIO_OFF == service.lastResultCode) || (SmsManager.RESULT_ERROR_NO_SERVICE == service.lastResultCode)) {
              if (Log.isLoggable("ISMS:transaction", Log.VERBOSE)) {
                  Log.v(service.TAG, "handleSmsSent: no service, queuing message w/ uri: " + messageUri);
              }
 
              Context context = service.getApplicationContext();
              // Unregistering first keeps the same receiver from being registered twice;
              // unregisterServiceStateReceiver ignores the case where none is registered.
              service.unregisterServiceStateReceiver();
              IntentFilter filter = new IntentFilter();             
              filter.addAction("android.intent.action.SERVICE_STATE");               
              if (Log.isLoggable("ISMS:transaction", Log.VERBOSE)) {
                  Log.v(service.TAG, "registerForServiceStateChanges");
              }
              context.registerReceiver(SmsReceiver.getInstance(), filter);
              MessageColumns.moveMessage(service, messageUri, 6, error);
         
          } else if (SmsManager.RESULT_ERROR_FDN_CHECK_FAILURE != service.lastResultCode) {
              // result code 6 (FDN check failure) leaves the message untouched
              service.moveToFailed(messageUri, error);
              // The queue continues after a failure only when the intent carries SendNextMsg true.
              if (sendNextMsg) {
                  service.sendFirstQueued();
              }

          }
        } else if ("com.mms.mms.transaction.SEND_MESSAGE".equals(action)) {
        	
        	// Skips while a send is in flight; isSending is cleared when that send's MESSAGE_SENT
        	// result is handled above.
        	if (!service.isSending)
        	    service.sendFirstQueued();
 	        
 	    } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
 	    	try {
 	    		ContentValues contentValues = new ContentValues(1);
 	    		contentValues.put("type", 6);
 	    		// After a reboot, rows still of type 4 are turned into type 6 so the
 	    		// sendFirstQueued call below picks them up; a failing update is only printed.
 	    		ProviderHelper.update(service, service.getContentResolver(), MessageContract.CONTENT_URI, contentValues, "type = 4", null);
 	    	} catch (Exception e) {
 	    		e.printStackTrace();
 	    	}
            
 	    	service.sendFirstQueued();
            
            MessagingNotification.blockingUpdateNewMessageIndicator(service, true, false);
     
        } else if ("android.intent.action.SERVICE_STATE".equals(action)) {
            service.sendFirstQueued();
        }
 
      
        // Reached by every branch that did not return early, including actions none of the
        // branches match.
        SmsReceiver.finishStartingService();
	}
	
}
