/*
 * Holds a packet extension as its element name, namespace and raw inner XML, and toXML writes it
 * back around that XML. readInnerXml rebuilds the inner XML from a pull parser standing on the
 * extension's start tag.
 */
package cn.m15.isms.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;

/**
 * An extension kept as the XML it arrived in (location, contact: their content is not read).
 */
public final class RawExtension implements PacketExtension {
    private final String elementName;
    private final String namespace;
    private final String content;

    RawExtension(String elementName, String namespace, String content) {
        this.elementName = elementName;
        this.namespace = namespace;
        this.content = content;
    }

    public final String getElementName() {
        return this.elementName;
    }

    public final String getNamespace() {
        return this.namespace;
    }

    public final String getContent() {
        return this.content;
    }

    /**
     * content goes in as is, because it is already XML text such as readInnerXml returns.
     */
    public final String toXML() {
        return "<" + this.elementName + " xmlns=\"" + this.namespace + "\">" + this.content + "</" + this.elementName + ">";
    }

    /**
     * Reads the children of the element the parser stands on, as XML text, up to its end tag.
     */
    static String readInnerXml(XmlPullParser parser) throws Exception {
        StringBuilder builder = new StringBuilder();
        // Stack of the namespaces of open elements, the bottom one being the start element's own;
        // reading ends when that element's end tag pops the last entry.
        java.util.ArrayList namespaces = new java.util.ArrayList();
        namespaces.add(parser.getNamespace());
        while (!namespaces.isEmpty()) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                builder.append('<').append(parser.getName());
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    builder.append(' ').append(parser.getAttributeName(i)).append("=\"")
                            .append(escape(parser.getAttributeValue(i))).append('"');
                }
                // A namespace other than the enclosing element's is declared again.
                String ns = parser.getNamespace();
                // For example, inside <location xmlns="a">, a child in namespace "a" is written
                // without xmlns, while a child in "b" gets xmlns="b".
                if (ns != null && !ns.equals(namespaces.get(namespaces.size() - 1))) {
                    builder.append(" xmlns=\"").append(escape(ns)).append('"');
                }
                namespaces.add(ns);
                builder.append('>');
            } else if (eventType == XmlPullParser.END_TAG) {
                namespaces.remove(namespaces.size() - 1);
                // The enclosing element's own end tag is not written, so only its children appear
                // in the result.
                if (!namespaces.isEmpty()) {
                    builder.append("</").append(parser.getName()).append('>');
                }
            } else if (eventType == XmlPullParser.TEXT) {
                builder.append(escape(parser.getText()));
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                // Ends the loop if the input runs out before the closing tag.
                break;
            }
        }
        return builder.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
