/*
 * Immutable pair of a display name and an integer value; IndexedValueEntry extends it with an
 * index.
 */
package cn.m15.isms.activity;

public class ValueEntry {
    private final int value;
    private final String name;

    public ValueEntry(String text, int value) {
        this.value = value;
        this.name = text;
    }

    public final String getName() {
        return name;
    }

    public final int getValue() {
        return value;
    }
}
