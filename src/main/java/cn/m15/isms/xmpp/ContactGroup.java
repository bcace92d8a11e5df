package cn.m15.isms.xmpp;

import java.util.ArrayList;

/**
 * One entry per person_id; accounts lists its user names and accountRowIds the _id of each buddy row.
 */
public final class ContactGroup {
    public ArrayList accounts;
    public String displayName;
    public ArrayList accountRowIds = new ArrayList();
    public boolean muted;
    public long personId;

    public ContactGroup() {
        this.accounts = new ArrayList();
        this.muted = false;
    }
}
