/*
 * A name's text with its pinyin, flagged when the pinyin contains '^'.
 */
package cn.m15.isms.contact;

public final class PinyinKey {

	public boolean hasPolyphone;
	public int type;
	public String text;
	public String pinyin;
	
	public PinyinKey() {
		this.hasPolyphone = false;
	}

}
