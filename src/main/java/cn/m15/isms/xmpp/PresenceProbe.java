/*
 * Writes a presence probe stanza by hand, adding to and from attributes, XML-escaped, only when
 * they are set; with neither set the result is <presence type="probe"/>.
 */
package cn.m15.isms.xmpp;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * <presence type="probe"/>, which Smack's Presence cannot express.
 */
final class PresenceProbe extends Packet {
    public final String toXML() {
        StringBuilder builder = new StringBuilder("<presence type=\"probe\"");
        if (getTo() != null) {
            builder.append(" to=\"").append(StringUtils.escapeForXML(getTo())).append("\"");
        }
        if (getFrom() != null) {
            builder.append(" from=\"").append(StringUtils.escapeForXML(getFrom())).append("\"");
        }
        builder.append("/>");
        return builder.toString();
    }
}
