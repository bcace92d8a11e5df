package cn.obvira.data;

/**
 * Refreshes one contact through the cache, on whichever thread runs this task.
 */
final class ContactRefreshTask implements Runnable {

    private ContactCache refresher;
    private final Contact contact;

    ContactRefreshTask(ContactCache refresher, Contact contact) {
        this.refresher = refresher;
        this.contact = contact;
    }

    @Override
    public final void run() {
        ContactCache.updateContact(refresher, contact);
    }
}
