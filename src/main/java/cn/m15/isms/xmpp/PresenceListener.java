/*
 * Applies each incoming presence packet to the manager's presenceMap and then notifies the
 * manager's listeners. lastPresenceTime is stamped for every presence, subscribed ones included.
 */
package cn.m15.isms.xmpp;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

final class PresenceListener implements PacketListener {
    private IChatManager manager;

    PresenceListener(IChatManager manager) {
        this.manager = manager;
    }

    public final void processPacket(Packet packet) {
        Presence presence = (Presence) packet;
        this.manager.lastPresenceTime = System.currentTimeMillis();
        String from = presence.getFrom();
        // A subscribed packet only triggers a PresenceProbe back to the sender, from the address
        // it was sent to, and leaves presenceMap unchanged.
        if (presence.getType() == Presence.Type.subscribed) {
            PresenceProbe probe = new PresenceProbe();
            probe.setTo(from);
            probe.setFrom(presence.getTo());
            this.manager.sendPacket(probe);
            return;
        }
        // The key is the part of the JID before "@", matching the user names in presenceMap; an
        // account that was not loaded gets a new entry.
        String account = from.split("@")[0];
        boolean onLine = presence.getType() != Presence.Type.unavailable;
        Integer oldState = 0;
        if (this.manager.presenceMap.get(account) != null) {
            oldState = (Integer) this.manager.presenceMap.get(account);
        }
        
        // Bit 0 of the state marks the buddy as online
        if (onLine) {
            this.manager.presenceMap.put(account, oldState | 1);
        } else {
            // Only bit 0 changes: a state of 3 stays 3 when online and becomes 2 when unavailable.
            // The 0xfffe mask also clears any bits above 15.
            this.manager.presenceMap.put(account, oldState & 0xfffe);
        }
        this.manager.notifyListeners();
    }
}
