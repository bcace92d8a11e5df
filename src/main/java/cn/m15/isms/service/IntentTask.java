/*
 * Runnable wrapper that hands a received intent to MessageDispatchReceiver.showPopupForMessage, so
 * that work can be posted or run on another thread.
 */
package cn.m15.isms.service;

import android.content.Intent;

final class IntentTask implements Runnable {

        private final Intent intent;
        private MessageDispatchReceiver owner;

        IntentTask(MessageDispatchReceiver owner, Intent intent) {
            this.intent = intent;
            this.owner = owner;
        }

        @Override
        public final void run() {
            MessageDispatchReceiver.showPopupForMessage(owner, intent);
        }

    }
