/*
 * Describes a file sent through the file server as a message extension: type, uuid and name are
 * set one by one through setters, and toXML writes them into one transfer element in namespace
 * m15:message:transfer.
 */
package cn.m15.isms.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A file sent through the file server: <transfer xmlns="m15:message:transfer" type="image|sound|binary">
 * <uuid>resource id</uuid><name>file name</name></transfer>.
 */
public final class TransferExtension implements PacketExtension {
    private String type;
    private String uuid;
    private String name;

    public final String getElementName() {
        return "transfer";
    }

    public final String getNamespace() {
        return "m15:message:transfer";
    }

    public final String getType() {
        return this.type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final String getUuid() {
        return this.uuid;
    }

    public final void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Each part is written only when set, and is XML-escaped. With nothing set the result is
     * <transfer xmlns="m15:message:transfer"></transfer>; type "image" and uuid "u1" give
     * <transfer xmlns="m15:message:transfer" type="image"><uuid>u1</uuid></transfer>.
     */
    public final String toXML() {
        StringBuilder builder = new StringBuilder();
        builder.append("<transfer xmlns=\"m15:message:transfer\"");
        if (this.type != null) {
            builder.append(" type=\"").append(StringUtils.escapeForXML(this.type)).append("\"");
        }
        builder.append(">");
        if (this.uuid != null) {
            builder.append("<uuid>").append(StringUtils.escapeForXML(this.uuid)).append("</uuid>");
        }
        if (this.name != null) {
            builder.append("<name>").append(StringUtils.escapeForXML(this.name)).append("</name>");
        }
        builder.append("</transfer>");
        return builder.toString();
    }
}
