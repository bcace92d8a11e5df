/*
 * Packet extension that adds an empty calendar element in the m15:message:calendar namespace to a
 * message, marking it without carrying any data.
 */
package cn.m15.isms.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;

public final class CalendarExtension implements PacketExtension {
    public final String getElementName() {
        return "calendar";
    }

    public final String getNamespace() {
        return "m15:message:calendar";
    }

    public final String toXML() {
        return "<calendar xmlns=\"m15:message:calendar\"/>";
    }
}
