/*
 * Runnable that sends a read receipt for each message id in the list, in list order, through
 * IChatManager.sendReadReceipt; every element must be a Long.
 */
package cn.m15.isms.xmpp;

import java.util.ArrayList;

/**
 * Sends the read receipts of several incoming messages.
 */
final class AckListTask implements Runnable {
    private IChatManager owner;
    private final ArrayList ids;

    AckListTask(IChatManager manager, ArrayList ids) {
        this.owner = manager;
        this.ids = ids;
    }

    public final void run() {
        for (int i = 0; i < this.ids.size(); i++) {
            this.owner.sendReadReceipt(((Long) this.ids.get(i)).longValue());
        }
    }
}
