/*
 * Runnable that holds a game message's recipient, body, type and key, so that
 * IChatManager.sendGameMessageNow sends it later on whichever thread runs the task.
 */
package cn.m15.isms.xmpp;

final class DeferredSendTask implements Runnable {
    private IChatManager owner;
    private final String jid;
    private final String body;
    private final String type;
    private final String key;

    DeferredSendTask(IChatManager manager, String jid, String body, String type, String key) {
        this.owner = manager;
        this.jid = jid;
        this.body = body;
        this.type = type;
        this.key = key;
    }

    public final void run() {
        this.owner.sendGameMessageNow(this.jid, this.body, this.type, this.key);
    }
}
