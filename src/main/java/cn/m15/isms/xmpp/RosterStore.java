package cn.m15.isms.xmpp;

/**
 * The saved roster version. Stock Smack neither sends nor parses roster versions, so the store
 * keeps the version it was opened with.
 */
final class RosterStore {
    private String version;

    RosterStore(String version) {
        this.version = version;
    }

    final String getVersion() {
        return this.version;
    }
}
