/*
 * Builds a delivery status extension in namespace m15:message:status and serializes it to XML. Its
 * received and read flags can only be switched on.
 */
package cn.m15.isms.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public final class StatusExtension implements PacketExtension {
	private boolean received = false;
	private boolean read = false;
	private String messageId = null;

	public final String getElementName() {
		return "status";
	}

	public final String getNamespace() {
		return "m15:message:status";
	}
	
	public final boolean isReceived() {
		return this.received;
	}
	
	public final boolean isRead() {
		return this.read;
	}

	public final void markReceived() {
		this.received = true;
	}

	public final void markRead() {
		this.read = true;
	}

	public final String getMessageId() {
		return this.messageId;
	}

	public final void setMessageId(String s) {
		this.messageId = s;
	}

	/**
	 * Each set flag adds an empty child, with an escaped id attribute when messageId is set.
	 * received alone with id a1 gives <status xmlns="m15:message:status"><received
	 * id="a1"/></status>, and no flags give an empty status element.
	 */
	public final String toXML() {
		StringBuilder builder = new StringBuilder();
		builder.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">");
		if (this.received) {
			builder.append("<").append("received");
			if (this.messageId != null) {
				builder.append(" id=\"").append(StringUtils.escapeForXML(this.messageId)).append("\"");
			}
			builder.append("/>");
		}
		if (this.read) {
			builder.append("<").append("read");
			if (this.messageId != null) {
				builder.append(" id=\"").append(StringUtils.escapeForXML(this.messageId)).append("\"");
			}
			builder.append("/>");
		}
		builder.append("</").append(getElementName()).append(">");
		return builder.toString();
	}
}
