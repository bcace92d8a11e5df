/*
 * Runnable that keeps a cache and a contact from its constructor and, when run, passes both to the
 * static ContactCache.updateContact.
 */
package cn.obvira.data;

final class ContactRefreshTask implements Runnable {

    private ContactCache cache;
    private final Contact contact;

    ContactRefreshTask(ContactCache cache, Contact contact) {
        this.cache = cache;
        this.contact = contact;
    }

    @Override
    public final void run() {
        ContactCache.updateContact(cache, contact);
    }
}
