package cn.m15.isms.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses <game xmlns="m15:message:game" name="..."> into a GameExtension whose body is the XML
 * inside the element.
 */
public final class GameExtensionProvider implements PacketExtensionProvider {
    public final PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        GameExtension gameExtension = new GameExtension();
        gameExtension.setGame(parser.getAttributeValue("", "name"));
        gameExtension.setBody(RawExtension.readInnerXml(parser));
        return gameExtension;
    }
}
