/*
 * Parses a calendar packet extension by reading parser events until the closing calendar tag and
 * returning a new CalendarExtension; nothing inside the element is read into it.
 */
package cn.m15.isms.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public final class CalendarExtensionProvider implements PacketExtensionProvider {
    public final PacketExtension parseExtension(XmlPullParser parser)
            throws Exception {
        PacketExtension extension = new CalendarExtension();
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType != XmlPullParser.START_TAG) {
                // Only an end tag named calendar stops the loop, and start tags and text are
                // skipped.
                if ((eventType == XmlPullParser.END_TAG) && parser.getName().equals("calendar")) {
                    done = true;
                }
            }
        }
        return extension;
    }
}
