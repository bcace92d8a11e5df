/*
 * ValueEntry that also carries an integer index, fixed at construction and read through getIndex.
 */
package cn.m15.isms.activity;

public final class IndexedValueEntry extends ValueEntry {
    private int index;
    
    public IndexedValueEntry(String text, int value, int index) {
        super(text, value);
        this.index = index;
    }

    public final int getIndex() {
        return index;
    }
}
