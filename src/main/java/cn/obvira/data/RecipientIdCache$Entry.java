package cn.obvira.data;

/**
 * Pairs a recipient id with its address. getAddresses creates one only when the address is
 * non-empty.
 */
public class RecipientIdCache$Entry {
    public long id;
    public String number;

    public RecipientIdCache$Entry(long id, String number) {
        this.id = id;
        this.number = number;
    }
}
