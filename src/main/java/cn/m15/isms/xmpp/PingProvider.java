/*
 * Parses a ping IQ by skipping parser events until the closing ping tag and returning an empty
 * PingIQ; any child content is discarded.
 */
package cn.m15.isms.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public final class PingProvider implements IQProvider {
    public final IQ parseIQ(XmlPullParser parser) throws Exception {
        PingIQ iq = new PingIQ();
        boolean done = false;
        while (!done) {
            if ((parser.next() == XmlPullParser.END_TAG) && parser.getName().equals("ping")) {
                done = true;
            }
        }
        return iq;
    }
}
