/*
 * Parses a status extension into a StatusExtension by reading parser events until the closing
 * status tag.
 */
package cn.m15.isms.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public final class StatusExtensionProvider implements PacketExtensionProvider {
    public final PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        boolean done = false;
        StatusExtension statusExtension = new StatusExtension();
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // A received or read child sets the matching mark and takes its id attribute. If
                // both appear, the id of the later one is kept; other child tags are ignored.
                if (name.equals("received")) {
                    statusExtension.markReceived();
                    statusExtension.setMessageId(parser.getAttributeValue("", "id"));
                } else if (name.equals("read")) {
                    statusExtension.markRead();
                    statusExtension.setMessageId(parser.getAttributeValue("", "id"));
                }
            } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("status")) {
                done = true;
            }
        }
        return statusExtension;
    }
}
