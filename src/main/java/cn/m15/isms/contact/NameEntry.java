package cn.m15.isms.contact;

/**
 * One name of a contact for the plain text search; the search sets where the query matched in it
 * (matchStart -1 when it did not).
 */
public final class NameEntry {
	public String text;
	public int matchStart;
	public int matchLength;

	public NameEntry(String text) {
		this.text = text == null ? "" : text;
		this.matchStart = -1;
		this.matchLength = 0;
	}
}
