/*
 * A Runnable that defers showing a message popup. It holds the receiver and the intent, then
 * passes both to MessageDispatchReceiver.showPopupForMessage when run.
 */
package cn.m15.isms.service;

import android.content.Intent;

final class ShowPopupTask implements Runnable {

        private final Intent intent;
        private MessageDispatchReceiver owner;

        ShowPopupTask(MessageDispatchReceiver owner, Intent intent) {
            this.intent = intent;
            this.owner = owner;
        }

        @Override
        public final void run() {
        	MessageDispatchReceiver.showPopupForMessage(owner, intent);
        }

    }
