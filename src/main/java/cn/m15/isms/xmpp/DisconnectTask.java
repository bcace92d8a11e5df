/*
 * Runnable that closes the owner's chat connection when one exists and is connected; otherwise it
 * does nothing.
 */
package cn.m15.isms.xmpp;

final class DisconnectTask implements Runnable {
    private IChatManager owner;

    DisconnectTask(IChatManager manager) {
        this.owner = manager;
    }

    public final void run() {
        IChatConnection connection = this.owner.connection;
        if (connection != null && connection.isConnected()) {
            connection.disconnect();
        }
    }
}
