/*
 * When the package-removed broadcast names one specific package, deletes every plus row whose
 * plus_type is 4.
 */
package cn.m15.isms.service;

import android.content.Intent;

import cn.m15.isms.provider.PlusContract;

final class PackageRemovedTask implements Runnable {

        private final Intent intent;
        private MessageDispatchReceiver owner;

        PackageRemovedTask(MessageDispatchReceiver owner, Intent intent) {
            this.intent = intent;
            this.owner = owner;
        }

        @Override
        public final void run() {
            // The data string is the whole package: URI, so the compared text includes the scheme.
            String packageName = intent.getDataString();
            
            if (packageName.equals("package:cn.m15.maplefetion")) {
                owner.context.getContentResolver().delete(PlusContract.CONTENT_URI, "plus_type=?", new String[] { "4" });
            }
        }

    }
