package cn.m15.isms.activity;

/**
 * ValueEntry with an extra index; AttachmentMenu stores the action index there.
 */
public final class IndexedValueEntry extends ValueEntry {
    private int index;
    
    public IndexedValueEntry(String text, int value, int i) {
        super(text, value);
        this.index = i;
    }

    public final int getIndex() {
        return index;
    }
}
