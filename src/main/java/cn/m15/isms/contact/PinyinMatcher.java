/*
 * Records where a query (text) matched inside a PinyinKey's pinyin, as ascending positions counted
 * by tokenCount, and ranks that match.
 */
package cn.m15.isms.contact;

import java.util.ArrayList;

public final class PinyinMatcher {

	PinyinKey pinyinKey;
	int tokenCount;
	String text;
	int runStart;
	boolean unusedFlag;
	ArrayList positions;
	/** Set when the last match fell right after a '^' (the start of a reading of a polyphone). */
	boolean isCaretEnabled;

	public PinyinMatcher() {
		
		this.tokenCount = 0;
		this.text = "";
		this.runStart = 0;
		this.unusedFlag = false;
		this.pinyinKey = null;
		this.positions = new ArrayList();
		
	}

	/** The rank of this match, higher is better (see classifyMatch). */
	final int getScore() {
		return classifyMatch();
	}

	/**
	 * Needs at least one position, and the flag stays true only if text has no lowercase letter.
	 * Text "ZS" on "zhang~san" with positions 0 and 6 finds no '~' in "zhang" or "san" and returns
	 * 6. Otherwise, a match of every non-'~' letter gives 7, positions 0, 1, 2... give 4, and
	 * anything else 2.
	 */
	final int classifyMatch() {

		int textLength = this.text.length();
		boolean isLowercase = true;

		for (int i = 0; i < textLength; i++) {

			if (Character.isLowerCase(this.text.charAt(i))) {

				isLowercase = false;
				break;
			}

		}

		if ((isLowercase) && (((Integer) this.positions.get(0)).intValue() == 0)) {

			int lastPos = 0;

			for (int i = 1; i < this.tokenCount; i++) {

				int currentPos = ((Integer) this.positions.get(i)).intValue();

				if (this.pinyinKey.pinyin.substring(lastPos, currentPos - 1).indexOf('~') != -1) {
					return 3;
				}

				lastPos = currentPos;
			}

			if (this.pinyinKey.pinyin.substring(
					((Integer) this.positions.get(this.tokenCount - 1))
							.intValue()).indexOf('~') != -1) {
				return 5;
			}

			return 6;
		}

		int pinyinLength = this.pinyinKey.pinyin.length();
		int tildeCount = 0;

		for (int i = 0; i < pinyinLength; i++)
			if (this.pinyinKey.pinyin.charAt(i) == '~')
				tildeCount++;

		if (this.tokenCount == pinyinLength - tildeCount) {
			return 7;
		}

		isLowercase = true;

		for (int i = 0, positionCount = this.positions.size(); i < positionCount; i++) {
			if (((Integer) this.positions.get(i)).intValue() != i) {
				isLowercase = false;
				break;
			}
		}

		return isLowercase ? 4 : 2;
	}
}
