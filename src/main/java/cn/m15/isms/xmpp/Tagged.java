/*
 * Holds a text value together with a label that starts out null.
 */
package cn.m15.isms.xmpp;

final class Tagged {
	public String text;
	public String label;

	Tagged(String value) {
		label = null;
		text = value;
	}
}
