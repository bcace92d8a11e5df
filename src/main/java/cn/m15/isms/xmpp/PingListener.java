package cn.m15.isms.xmpp;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/**
 * Answers a server ping with an empty result (same id, to and from swapped); a ping counts as
 * activity for lastPresenceTime.
 */
final class PingListener implements PacketListener {
    private IChatManager owner;

    PingListener(IChatManager manager) {
        this.owner = manager;
    }

    public final void processPacket(Packet packet) {
        IQ ping = (IQ) packet;
        this.owner.lastPresenceTime = System.currentTimeMillis();
        if (ping.getType() == IQ.Type.GET) {
            this.owner.sendPacket(IQ.createResultIQ(ping));
        }
    }
}
