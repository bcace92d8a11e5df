package cn.obvira.data;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * One address (phone number, e-mail or sip address) with what the contacts store and the channels
 * table know of it. Instances are shared through ContactCache: get returns at once, and a refresh
 * fills the fields in later and tells the listeners.
 */
public final class Contact {
    /** Told of every contact whose data changed on a refresh. */
    public static final HashSet listeners = new HashSet();

    private static ContactCache cache;

    String name;
    String number;
    String label;
    public long mPersonId;
    /** The contacts store's photo row id (Data._id), 0 when none. */
    public long mPhotoId;
    ArrayList channels = new ArrayList();
    Channel defaultChannel;
    boolean isStale;
    boolean queryPending;

    private String nameAndNumber;
    private boolean numberModified;
    private long recipientId;

    public interface UpdateListener {
        void onUpdate(Contact updated);
    }

    /** A new contact is stale, so the first lookup refreshes it. */
    Contact(String number) {
        this.name = "";
        this.label = "";
        this.number = number;
        this.isStale = true;
        refreshNameAndNumber();
    }

    public static void init(Context context) {
        cache = new ContactCache(context);
    }

    public static Contact get(String number, boolean canBlock) {
        return cache.getContact(number, canBlock);
    }

    /** Every cached contact is reloaded on its next lookup. */
    public static void invalidateCache() {
        cache.markAllStale();
    }

    public static void addListener(UpdateListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public static void removeListener(UpdateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public static String emptyIfNull(String s) {
        return s != null ? s : "";
    }

    /** "name <number>", or the number alone when there is no other name. */
    static String formatNameAndNumber(String name, String number) {
        if (!TextUtils.isEmpty(name) && !name.equals(number)) {
            return name + " <" + number + ">";
        }
        return number;
    }

    public synchronized void refreshNameAndNumber() {
        nameAndNumber = formatNameAndNumber(name, number);
    }

    /** Queues a refresh of this contact from the stores. */
    public void reload() {
        synchronized (this) {
            isStale = true;
        }
        cache.getContact(number, false);
    }

    /** The name, or the number when no name is known. */
    public synchronized String getName() {
        return TextUtils.isEmpty(name) ? number : name;
    }

    public synchronized String getNumber() {
        return number;
    }

    public synchronized void setNumber(String number) {
        this.number = number;
        refreshNameAndNumber();
        numberModified = true;
    }

    public synchronized boolean isNumberModified() {
        return numberModified;
    }

    public synchronized void setIsNumberModified(boolean flag) {
        numberModified = flag;
    }

    public synchronized String getNameAndNumber() {
        return nameAndNumber;
    }

    public synchronized String getLabel() {
        return label;
    }

    public synchronized long getRecipientId() {
        return recipientId;
    }

    public synchronized void setRecipientId(long id) {
        recipientId = id;
    }

    public synchronized Uri getUri() {
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mPersonId);
    }

    public synchronized boolean existsInDatabase() {
        return mPersonId > 0;
    }

    /** SMS, iChat and fetion channels of this address, the first one being the default. */
    public synchronized ArrayList getChannels() {
        return channels;
    }

    public synchronized Channel getDefaultChannel() {
        return defaultChannel;
    }

    @Override
    public synchronized String toString() {
        return nameAndNumber;
    }
}
