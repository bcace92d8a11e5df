/*
 * Handles a sent-SMS result for a message the app sent. It maps the broadcast result code to a
 * box, then either deletes the message if it was the pending verification SMS, or writes a copy
 * into the table under MessageColumns.CONTENT_URI. In the second case the copy's new id and its
 * thread id are stored back as sms_id and sys_threadid on the app's own row. The result code is
 * captured in the constructor, while the receiver is still inside onReceive.
 */
package cn.m15.isms.service;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import cn.m15.isms.account.VerificationPoller;
import cn.m15.isms.provider.MessageColumns;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.ProviderHelper;
import cn.m15.isms.util.MessageDeleter;
import cn.m15.isms.util.NumberUtils;

final class SmsSentTask implements Runnable {

        private final Context context;
        private final ContentResolver resolver;
        private final Intent intent;
        private MessageDispatchReceiver owner;
        // read while onReceive runs: the result code is gone once it returned
        private final int resultCode;

        SmsSentTask(MessageDispatchReceiver owner, Intent intent, Context context, ContentResolver resolver) {
            this.owner = owner;
            this.intent = intent;
            this.context = context;
            this.resolver = resolver;
            this.resultCode = owner.getResultCode();
        }

        @Override
        public final void run() {
            int boxId = 0;

            // RESULT_OK gives box 2, the four listed SmsManager errors give box 5, and any other
            // code keeps 0. Example: RESULT_ERROR_NO_SERVICE (4) gives 5.
            switch (this.resultCode) {
                case Activity.RESULT_OK:
                    // sent
                    boxId = 2;
                    break;

                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                case SmsManager.RESULT_ERROR_NULL_PDU:
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    // failed
                    boxId = 5;
                    break;

                default:
                    break;
            }

            ContentValues values = new ContentValues();
            String address = intent.getStringExtra("address");
            String body = intent.getStringExtra("body");
            long sendDate = intent.getLongExtra("date", 0);
            long messageId = intent.getLongExtra("messageId", 0);

            boolean isVerification = false;

            try {
                // A null address throws here, and the catch below turns that into a
                // non-verification result.
                int length = address.length();
                if (VerificationPoller.pendingMobile != null) {
                    // The longer string must end with the shorter, so a number with an extra
                    // leading prefix still matches. Example: address 0012345 and pending 12345: 7
                    // is at least 5, so address.endsWith(pending) decides, and it is true.
                    isVerification = length >= VerificationPoller.pendingMobile.length() ? 
                            address.endsWith(VerificationPoller.pendingMobile) : VerificationPoller.pendingMobile.endsWith(address);
                    if (isVerification) {
                        String bodyDigits = NumberUtils.digitsOnly(body);
                        String codeDigits = NumberUtils.digitsOnly(VerificationPoller.pendingCode);

                        Log.v("CheckUserValidity","GGG=" + VerificationPoller.pendingMobile + "$$" + address);

                        // Only the digits of the body and the pending code are compared; the SMS
                        // counts as verification only when they are equal.
                        isVerification = TextUtils.equals(bodyDigits, codeDigits);
                    }
                }
            } catch (Exception e) {
            	
                isVerification = false;
            }
            if (isVerification) {
                try {
                	// The verification message's own row is deleted and nothing is inserted;
                	// delete errors are ignored.
                	MessageDeleter.deleteMessage(context, messageId);
                } catch (Exception e) {
                	
                }
            } else {
                values.put("type", boxId);
                values.put("address", address);
                values.put("body", body);
                values.put("date", sendDate);
                values.put("read", 1);
                values.put("type", boxId);

                // The new row's id is taken from the last path segment of the returned URI.
                String lastSegment = ProviderHelper.insert(context, context.getContentResolver(),
                        MessageColumns.CONTENT_URI, values).getLastPathSegment();
                long smsId = Long.parseLong(lastSegment);

                // Reads back the thread id the table assigned to the new row; it stays 0 when the
                // query returns nothing.
                Cursor cursor = ProviderHelper.query(context, resolver, MessageColumns.CONTENT_URI, IsmsService.PROJECTION_THREAD_ID,
                        "_id=?", new String[] { Long.toString(smsId) }, null);
                long threadId = 0;
                if (cursor != null) {
                    if (cursor.moveToNext())
                        threadId = cursor.getLong(0);

                    cursor.close();
                }
                // Fresh values, so only type, sms_id and sys_threadid change on the app's row
                // named by messageId.
                values = new ContentValues();
                values.put("type", boxId);
                values.put("sms_id", smsId);
                values.put("sys_threadid", threadId);

                ProviderHelper.update(context, context.getContentResolver(), MessageContract.CONTENT_URI, values,
                        "_id=?", new String[] { Long.toString(messageId) });
            }
        }

    }
