/*
 * Each field is optional. A null name drops the name attribute, and a null body or type adds
 * nothing, so an extension with nothing set gives <game xmlns="m15:message:game"></game>. Only the
 * name is escaped. The body is written before the type, so the two strings together must form the
 * element's content.
 */
package cn.m15.isms.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A game message: <game xmlns="m15:message:game" name="fingerguessing">body type</game>. The body
 * (from the game app) and the type (an error condition, or none) are XML and go out unescaped.
 */
public final class GameExtension implements PacketExtension {
    private String game;
    private String body;
    private String type;

    public final String getElementName() {
        return "game";
    }

    public final String getNamespace() {
        return "m15:message:game";
    }

    public final String getGame() {
        return this.game;
    }

    public final void setGame(String game) {
        this.game = game;
    }

    public final String getBody() {
        return this.body;
    }

    public final void setBody(String body) {
        this.body = body;
    }

    public final String getType() {
        return this.type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final String toXML() {
        StringBuilder builder = new StringBuilder("<game xmlns=\"m15:message:game\"");
        if (this.game != null) {
            builder.append(" name=\"").append(StringUtils.escapeForXML(this.game)).append("\"");
        }
        builder.append(">");
        if (this.body != null) {
            builder.append(this.body);
        }
        if (this.type != null) {
            builder.append(this.type);
        }
        builder.append("</game>");
        return builder.toString();
    }
}
