package cn.m15.isms.xmpp;

import java.util.TimerTask;

/**
 * Runs every minute while chat is on. A link on which nothing (presence, roster, ping, message)
 * arrived for ten minutes counts as dead and is logged in again; a closed link is left to the
 * connection listener, which waits for the user on a conflict. Once the contacts changed
 * (contactsChanged) the numbers added since the last upload go to the bot.
 */
final class HeartbeatTask extends TimerTask {
    private IChatManager owner;

    HeartbeatTask(IChatManager manager) {
        this.owner = manager;
    }

    public final void run() {
        if (IChatManager.running || !this.owner.isOnline()) {
            return;
        }
        if (System.currentTimeMillis() - this.owner.lastPresenceTime > 600000) {
            this.owner.login(null, false);
            return;
        }
        if (IChatManager.contactsChanged) {
            IChatManager.contactsChanged = false;
            new Thread(new PhoneNumberLoader(this.owner, true, this.owner.lastCheck)).start();
        }
    }
}
