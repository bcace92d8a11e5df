/*
 * Keeps an in-memory map from recipient id to address, loaded from the canonical addresses
 * provider. initialize creates the single instance and starts a background fill. getAddresses
 * turns a space-separated id string into entries, reloading the whole map when an id is missing.
 * updateNumbers copies changed contact numbers into the map and starts a task that writes them
 * back to the provider. Every method reads the instance, so initialize must run first.
 */
package cn.obvira.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.m15.isms.provider.ProviderHelper;
import cn.m15.isms.provider.ProviderUris;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class to cache recipient ids and their addresses.
 */
public class RecipientIdCache {
    /**
     * Pairs a recipient id with its address; getAddresses returns a list of these.
     */
    public static class Entry {
        public long id;
        public String number;

        public Entry(long id, String number) {
            this.id = id;
            this.number = number;
        }
    }

    private static RecipientIdCache   instance = null;

    private final Map                 addressCache;
    private final Context             context;

    /**
     * The instance is created only once, but each call starts another FillCacheTask thread.
     */
    static void initialize(Context context) {
        if (instance == null) {            
            instance = new RecipientIdCache(context);
        }
        // Start the cache task in the background
        new Thread(new FillCacheTask()).start();
    }

    private RecipientIdCache(Context context) {
        addressCache = new HashMap();
        this.context = context;
    }

    /**
     * Reads column 0 as the id and column 1 as the address. The map is cleared and rebuilt under
     * the instance lock, so readers never see it half-filled. If the query returns null, the old
     * map is kept.
     */
    public static void fill() {
        Cursor results = ProviderHelper.query(instance.context, instance.context.getContentResolver(),
                ProviderUris.CANONICAL_ADDRESSES, null, null, null, null);
        if (results != null) {
            try {
                synchronized (instance) {
                    instance.addressCache.clear();
                    while (results.moveToNext()) {
                        long id = results.getLong(0);
                        String number = results.getString(1);
                        instance.addressCache.put(id, number);
                    }
                }
            } finally {
                results.close();
            }
        }
    }

    public static List getAddresses(String spaceSepIds) {
        synchronized (instance) {
            List numbers = new ArrayList();
            // For "12 abc 7", ids 12 and 7 are looked up and "abc" is skipped; empty pieces from
            // repeated spaces fail to parse and are skipped too.
            for(String recipientId:spaceSepIds.split(" ")){
                long id;
                try {
                    id = Long.parseLong(recipientId);
                } catch (NumberFormatException e) {
                    continue;
                }
                String number = (String) instance.addressCache.get(id);
                if (number == null) {
                    // Runs while this method already holds the instance lock, which works because
                    // Java locks are reentrant. Each unknown id reloads the whole table.
                    fill();

                    number = (String) instance.addressCache.get(id);
                }
                

                // Ids still missing after the reload, or mapped to an empty address, are left out,
                // so the list can be shorter than the id string.
                if (!TextUtils.isEmpty(number)) {
                    numbers.add(new Entry(id, number));
                }
            }
            return numbers;
        }
    }

    public static void updateNumbers(long threadId, ContactList contacts) {
        // Walk the list of contacts and update the address for any new numbers.
        for (Contact contact : contacts) {
            if (contact.isNumberModified()) {
                // The flag is cleared before the id check, so a contact whose recipient id is 0
                // loses its modified mark.
                contact.setIsNumberModified(false);
                long recipientId = contact.getRecipientId();
                if (recipientId != 0) {
                    // Look up the cached address and update it if it is different.
                    String number = contact.getNumber();
                    boolean changed;
                    synchronized (instance) {
                        // equalsIgnoreCase returns false for a null argument, so an id that is not
                        // in the map counts as changed.
                        changed = !number.equalsIgnoreCase((String) instance.addressCache.get(recipientId));
                        if (changed)
                            instance.addressCache.put(recipientId, number);
                    }
                    if (changed) {
                        ContentValues values = new ContentValues();
                        values.put("address", number);
                        // Builds the selection "_id=<id>", for example "_id=42" for id 42, and it
                        // is passed together with a URI ending in the same id.
                        StringBuilder buf = new StringBuilder("_id"); 
                        buf.append('=').append(recipientId);
                        Uri uri = ContentUris.withAppendedId(ProviderUris.CANONICAL_ADDRESSES, recipientId);
                        ContentResolver cr = instance.context.getContentResolver();
                        UpdateThreadTask task = new UpdateThreadTask(instance,"updateCanonicalAddressInDb",cr, uri, values, buf);
                        task.start();
                    }
                }
            }
        }
    }

    public static void dump() {
        synchronized (instance) {
            for (Object key : instance.addressCache.keySet()) {

            }
        }
    }
}
