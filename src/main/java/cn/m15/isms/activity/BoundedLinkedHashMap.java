/*
 * Serves as a least-recently-used cache for a MessageListAdapter, which it keeps in a field.
 */
package cn.m15.isms.activity;

import java.util.LinkedHashMap;
import java.util.Map;

// Access-ordered map that keeps at most 50 entries.
final class BoundedLinkedHashMap extends LinkedHashMap {
    private MessageListAdapter owner;

    BoundedLinkedHashMap(MessageListAdapter messageListAdapter) {
        super(10, 1.0f, true);
        this.owner = messageListAdapter;
    }

    /**
     * LinkedHashMap calls this after each put. When the 51st entry is added it returns true, which
     * evicts the least recently accessed entry.
     */
    protected final boolean removeEldestEntry(Map.Entry entry) {
        return size() > 50;
    }
}
