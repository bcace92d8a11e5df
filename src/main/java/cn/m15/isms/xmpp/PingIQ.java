package cn.m15.isms.xmpp;

import org.jivesoftware.smack.packet.IQ;

/**
 * XMPP ping (XEP-0199): <ping xmlns="urn:xmpp:ping"/>.
 */
public final class PingIQ extends IQ {
    public final String getChildElementXML() {
        return "<ping xmlns=\"urn:xmpp:ping\"/>";
    }
}
