package cn.m15.isms.xmpp;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/**
 * Every presence stanza, including subscribed ones, refreshes lastPresenceTime before anything
 * else.
 */
final class PresenceListener implements PacketListener {
    private IChatManager manager;

    PresenceListener(IChatManager iChatManager) {
        this.manager = iChatManager;
    }

    public final void processPacket(Packet packet) {
        Presence ichatPresence = (Presence) packet;
        this.manager.lastPresenceTime = System.currentTimeMillis();
        String from = ichatPresence.getFrom();
        // A subscription confirmation is answered with a probe back to the sender and leaves the
        // presence map untouched.
        if (ichatPresence.getType() == Presence.Type.subscribed) {
            PresenceProbe probe = new PresenceProbe();
            probe.setTo(from);
            probe.setFrom(ichatPresence.getTo());
            this.manager.sendPacket(probe);
            return;
        }
        // Keys are the part before '@', e.g. "123@host/res" gives "123".
        String k = from.split("@")[0];
        boolean onLine = ichatPresence.getType() != Presence.Type.unavailable;
        // A buddy not yet in the map starts from state 0.
        Integer oldState = 0;
        if (this.manager.presenceMap.get(k) != null) {
            oldState = (Integer) this.manager.presenceMap.get(k);
        }
        
        // Bit 0 of the state marks the buddy as online
        if (onLine) {
            this.manager.presenceMap.put(k, oldState | 1);
        } else {
            this.manager.presenceMap.put(k, oldState & 0xfffe);
        }
        this.manager.notifyListeners();
    }
}
