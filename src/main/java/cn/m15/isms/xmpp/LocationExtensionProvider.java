/*
 * Parser hook that turns a location element in the m15:message:location namespace into a
 * RawExtension, keeping the element's inner XML unparsed.
 */
package cn.m15.isms.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public final class LocationExtensionProvider implements PacketExtensionProvider {
    public final PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        return new RawExtension("location", "m15:message:location", RawExtension.readInnerXml(parser));
    }
}
