/*
 * Running it calls the owner's login with the handler and ack flag fixed when it was built, so a
 * login can be posted or scheduled.
 */
package cn.m15.isms.xmpp;

import android.os.Handler;

final class ReconnectTask implements Runnable {
    private IChatManager owner;
    private final Handler handler;
    private final boolean ack;

    ReconnectTask(IChatManager manager, Handler handler, boolean ack) {
        this.owner = manager;
        this.handler = handler;
        this.ack = ack;
    }

    public final void run() {
        this.owner.login(this.handler, this.ack);
    }
}
