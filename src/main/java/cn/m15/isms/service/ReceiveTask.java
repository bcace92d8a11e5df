/*
 * Reads the thread id of the message named by the intent's messageId extra, then asks
 * MessageDispatchReceiver to show the popup for that message.
 */
package cn.m15.isms.service;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;

import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.ProviderHelper;

final class ReceiveTask implements Runnable {

        private final Intent intent;
        private final ContentResolver resolver;
        private MessageDispatchReceiver owner;

        ReceiveTask(MessageDispatchReceiver owner, Intent intent, ContentResolver resolver) {
            this.intent = intent;
            this.owner = owner;
            this.resolver = resolver;
        }

        @Override
        public final void run() {
            long threadId = 0;
            // Defaults to 0 when the extra is missing, and that 0 is both queried and passed to
            // showPopup.
            long messageId = intent.getLongExtra("messageId", 0);

            Cursor c = ProviderHelper.query(owner.context, resolver, MessageContract.CONTENT_URI, IsmsService.PROJECTION_THREAD_PLUS, "_id=?",
                    new String[] { Long.toString(messageId) }, null);
            
            // showPopup runs below even with a null cursor or no matching row.
            if (c != null) {
                if (c.moveToNext()) {
                    threadId = c.getLong(0);
                    
                }
                c.close();
            }
            
            owner.showPopup(messageId, intent);
        }

    }
