/*
 * Parses a transfer extension into a TransferExtension. The type attribute comes from the transfer
 * tag itself, and the uuid and name come from child text, until the closing transfer tag.
 */
package cn.m15.isms.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public final class TransferExtensionProvider implements PacketExtensionProvider {
    public final PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        boolean done = false;
        TransferExtension transferExtension = new TransferExtension();
        // Read before the first next(), while the parser still sits on the transfer start tag; a
        // missing attribute gives null.
        transferExtension.setType(parser.getAttributeValue("", "type"));
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // nextText() consumes the child's end tag, so only the outer transfer end tag
                // stops the loop.
                if (name.equals("uuid")) {
                    transferExtension.setUuid(parser.nextText());
                } else if (name.equals("name")) {
                    transferExtension.setName(parser.nextText());
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("transfer")) {
                done = true;
            }
        }
        return transferExtension;
    }
}
