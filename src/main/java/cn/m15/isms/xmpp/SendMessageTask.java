/*
 * Running it has the owner send the stored outgoing message whose id was given when it was built.
 */
package cn.m15.isms.xmpp;

/**
 * Sends one stored outgoing message (ICHAT_SEND).
 */
final class SendMessageTask implements Runnable {
    private IChatManager owner;
    private final long id;

    SendMessageTask(IChatManager manager, long id) {
        this.owner = manager;
        this.id = id;
    }

    public final void run() {
        this.owner.sendMessageNow(this.id);
    }
}
