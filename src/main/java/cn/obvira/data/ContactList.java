/*
 * Builds lists of Contact objects from ';'-separated numbers, from a list of numbers or from
 * recipient ids, and turns a list back into numbers, a serialized string or joined names. Contact
 * does not override equals, so equals and hashCode compare contacts as objects, not by number, and
 * both ignore order.
 */
package cn.obvira.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The recipients of a conversation. Two lists are equal when they hold the same contacts, in any
 * order.
 */
public class ContactList extends ArrayList<Contact> {
    private static final long serialVersionUID = 1L;

    /**
     * Numbers separated by ';'. With replaceNumber set, each contact takes the number as written
     * here.
     */
    public static ContactList getByNumbers(String semiSepNumbers, boolean canBlock, boolean replaceNumber) {
        ContactList list = new ContactList();
        if (TextUtils.isEmpty(semiSepNumbers)) {
            return list;
        }
        // Empty pieces are skipped, so "a;;b;" gives two contacts.
        for (String number : semiSepNumbers.split(";")) {
            if (!TextUtils.isEmpty(number)) {
                Contact contact = Contact.get(number, canBlock);
                // setNumber changes the Contact object that Contact.get returned and also marks it
                // numberModified.
                if (replaceNumber) {
                    contact.setNumber(number);
                }
                list.add(contact);
            }
        }
        return list;
    }

    public static ContactList getByNumbers(List numbers, boolean canBlock) {
        ContactList list = new ContactList();
        for (Iterator it = numbers.iterator(); it.hasNext();) {
            String number = (String) it.next();
            if (!TextUtils.isEmpty(number)) {
                list.add(Contact.get(number, canBlock));
            }
        }
        return list;
    }

    /** Recipient ids of the canonical addresses, separated by spaces. */
    public static ContactList getByIds(String spaceSepIds, boolean canBlock) {
        ContactList list = new ContactList();
        if (TextUtils.isEmpty(spaceSepIds)) {
            return list;
        }
        // RecipientIdCache turns the ids into entries holding a number and an id; each contact is
        // stamped with its recipient id.
        for (Iterator it = RecipientIdCache.getAddresses(spaceSepIds).iterator(); it.hasNext();) {
            RecipientIdCache.Entry entry = (RecipientIdCache.Entry) it.next();
            Contact contact = Contact.get(entry.number, canBlock);
            contact.setRecipientId(entry.id);
            list.add(contact);
        }
        return list;
    }

    public String[] getNumbers() {
        String[] numbers = new String[size()];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = get(i).getNumber();
        }
        return numbers;
    }

    /** The numbers joined by ';', the form getByNumbers reads. */
    public String serialize() {
        // Reading the result back with getByNumbers gives contacts for the same numbers, in the
        // same order.
        return TextUtils.join(";", getNumbers());
    }

    public String formatNames(String separator) {
        String[] names = new String[size()];
        for (int i = 0; i < names.length; i++) {
            // getName falls back to the number, so a contact with no name shows its number.
            names[i] = get(i).getName();
        }
        return TextUtils.join(separator, names);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ContactList)) {
            return false;
        }
        ContactList other = (ContactList) obj;
        if (other.size() != size()) {
            return false;
        }
        for (Contact c : this) {
            if (!other.contains(c)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Summing identity hashes gives the same result for any order of the contacts, which
        // matches equals.
        int hash = 0;
        for (Contact c : this) {
            hash += System.identityHashCode(c);
        }
        return hash;
    }
}
