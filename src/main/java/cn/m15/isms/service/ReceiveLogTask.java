/*
 * Looks up the thread and plus type of the message named in the intent, logs the message and
 * thread ids, then asks the dispatch receiver to show a popup for it.
 */
package cn.m15.isms.service;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.ProviderHelper;

final class ReceiveLogTask implements Runnable {

        private final Intent intent;
        private final ContentResolver resolver;
        private MessageDispatchReceiver owner;

        ReceiveLogTask(MessageDispatchReceiver owner, Intent intent, ContentResolver resolver) {
            this.intent = intent;
            this.owner = owner;
            this.resolver = resolver;
        }

        @Override
        public final void run() {
            long threadId = 0;
            // getExtras() must be non-null here; a missing messageId gives 0, which is still
            // queried and logged.
            long messageId = intent.getExtras().getLong("messageId");

            Cursor c = ProviderHelper.query(owner.context, resolver, MessageContract.CONTENT_URI, IsmsService.PROJECTION_THREAD_PLUS, "_id=?",
                    new String[] { Long.toString(messageId) }, null);
            
            int plusType= 0;
            
            // A null cursor or no matching row leaves threadId and plusType at 0.
            if (c != null) {
                if (c.moveToNext()) {
                    threadId = c.getLong(0);
                    plusType = c.getInt(1);
                }
                c.close();
            }

            Log.d("MessageDispatchReceiveKik", "messageId = " + messageId + ":::threadId = " + threadId + "<END>");
            
            // The popup is requested whether or not the row was found.
            owner.showPopup(messageId, intent);
        }

    }
