package cn.m15.isms.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * The error condition of a message bounced because the client cannot handle it.
 */
public final class ErrorExtension implements PacketExtension {
    public final String getElementName() {
        return "error";
    }

    public final String getNamespace() {
        return "jabber:client";
    }

    public final String toXML() {
        return "<error type=\"cancel\"><feature-not-implemented xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error>";
    }
}
