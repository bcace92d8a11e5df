/*
 * Runnable that sets the muted flag on the ContactGroup that owner.buddiesById holds for personId;
 * if no group is held for that id, nothing changes.
 */
package cn.m15.isms.xmpp;

/**
 * Sets the muted flag of the person's buddy group.
 */
final class BuddyFlagTask implements Runnable {
    private IChatManager owner;
    private final boolean flag;
    private final long personId;

    BuddyFlagTask(IChatManager manager, boolean flag, long personId) {
        this.owner = manager;
        this.flag = flag;
        this.personId = personId;
    }

    public final void run() {
        ContactGroup group = (ContactGroup) this.owner.buddiesById.get(this.personId);
        if (group != null) {
            group.muted = this.flag;
        }
    }
}
