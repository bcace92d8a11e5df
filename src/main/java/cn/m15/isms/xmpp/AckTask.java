package cn.m15.isms.xmpp;

/**
 * Sends the read receipt of one incoming message (ICHAT_READ).
 */
final class AckTask implements Runnable {
    private IChatManager owner;
    private final long id;

    AckTask(IChatManager manager, long id) {
        this.owner = manager;
        this.id = id;
    }

    public final void run() {
        this.owner.sendReadReceipt(this.id);
    }
}
