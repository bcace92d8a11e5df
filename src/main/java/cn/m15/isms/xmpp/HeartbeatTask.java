package cn.m15.isms.xmpp;

import java.util.TimerTask;

/**
 * Runs every minute while chat is on: logs in again when the link died, and uploads the phone
 * numbers added since the last upload once the contacts changed (paused).
 */
final class HeartbeatTask extends TimerTask {
    private IChatManager owner;

    HeartbeatTask(IChatManager manager) {
        this.owner = manager;
    }

    public final void run() {
        if (IChatManager.running) {
            return;
        }
        if (!this.owner.isOnline()) {
            if (IChatManager.sendIchat && this.owner.loadAccount()) {
                this.owner.login(null, false);
            }
            return;
        }
        if (IChatManager.paused) {
            IChatManager.paused = false;
            new Thread(new PhoneNumberLoader(this.owner, true, this.owner.lastCheck)).start();
        }
    }
}
