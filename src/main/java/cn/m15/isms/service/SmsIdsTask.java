/*
 * Saves each system SMS id carried by the smsId broadcast from NewSmsQueryTask, calling
 * saveSystemSms once per id.
 */
package cn.m15.isms.service;

import android.content.Intent;

final class SmsIdsTask implements Runnable {

        private final Intent intent;
        private MessageDispatchReceiver owner;

        SmsIdsTask(MessageDispatchReceiver owner, Intent intent) {
            this.intent = intent;
            this.owner = owner;
        }

        @Override
        public final void run() {
            long[] ids = intent.getLongArrayExtra("smsId");
            // Walks from the end; the array is filled newest first, so ids are saved oldest first.
            for (int i = ids.length - 1; i >= 0; i--) {
                MessageDispatchReceiver.saveSystemSms(owner, intent, ids[i]);
            }
        }

    }
