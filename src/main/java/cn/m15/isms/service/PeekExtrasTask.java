/*
 * Runnable that only calls getExtras on its intent; it changes no state and discards the result.
 */
package cn.m15.isms.service;

import android.content.Intent;

final class PeekExtrasTask implements Runnable {

        private final Intent intent;
        private MessageDispatchReceiver owner;

        PeekExtrasTask(MessageDispatchReceiver owner, Intent intent) {
            this.intent = intent;
            this.owner = owner;
        }

        @Override
        public final void run() {
            intent.getExtras();
        }

    }
