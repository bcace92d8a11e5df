/*
 * Holds one searchable contact: its numbers, its pinyin keys and the state of the latest pinyin
 * match. compareTo orders results by contact count when Searcher.enabled, then by priority, then
 * by pinyin. buildDisplayName takes the matched positions from its PinyinMatcher, which are
 * offsets into the pinyin. It turns them into the name to show plus the offsets of those matches
 * within that name.
 */
package cn.m15.isms.contact;

import java.util.ArrayList;

public final class ContactItem implements Comparable {

	/**
	 * entries collects the PinyinKey objects given to addPinyinKey.
	 */
	ArrayList matchers;
	public ArrayList numbers;
	public ArrayList entries;
	/** The names matched as plain text (NameEntry). */
	public ArrayList names = new ArrayList();
	/**
	 * buildDisplayName needs both matcher and pinyinKey; if either is null it returns null and
	 * adds nothing.
	 */
	PinyinMatcher matcher;
	int matchedCount;
	public String displayName;
	public long personId;
	public long photoId;
	public int position;
	public int priority;
	public boolean starred;
	PinyinKey pinyinKey;
	public int timesContacted;

	public ContactItem() {
		this.timesContacted = 0;
		this.matchedCount = 0;
		this.priority = 0;
		this.starred = false;
		this.matcher = null;
		this.numbers = new ArrayList();
		this.entries = new ArrayList();
		this.matchers = new ArrayList();
		this.pinyinKey = null;
	}

	@Override
	public final int compareTo(Object object) {

		ContactItem contact = (ContactItem)object;
		int i;
		
		if ((Searcher.enabled) && (this.timesContacted != contact.timesContacted)) {
			i = contact.timesContacted - this.timesContacted;
		} else if (this.priority > contact.priority) {
			i = -1;
		} else if (this.priority < contact.priority) {
			i = 1;
		} else if ((this.pinyinKey != null) && (contact.pinyinKey != null)) {
			i = this.pinyinKey.pinyin.compareTo(contact.pinyinKey.pinyin);
		} else {
			i = 0;
		}
		
		return i;
	}

	/**
	 * Returns the first number in the list, or "" when there is none.
	 */
	public final String getNumber() {
		if (this.numbers.size() > 0) {
			return ((ContactNumber) this.numbers.get(0)).number;
		}
		return "";
	}

	/**
	 * Appends to entries only; the pinyinKey field read by compareTo and buildDisplayName is not
	 * set here.
	 */
	public final void addPinyinKey(PinyinKey key) {
		entries.add(key);
	}

	static boolean isCaretAt(String text, int index) {

		boolean flag;
		
		// Index 0 is answered false first, so charAt never sees -1.
		if (index == 0) {
			flag = false;
		} else if (text.charAt(index - 1) == '^') {
			flag = true;
		} else {
			flag = false;
		}
		
		return flag;
	
	}

	public final String buildDisplayName(ArrayList list) {

		String name;
		
		if ((this.matcher == null) || (this.pinyinKey == null)) {
			
			name = null;
			
		} else if (this.pinyinKey.type == 1) {
			
			// Type 1 splits the pinyin at '~' into segments and rebuilds it without them, mapping
			// each match to the same letter there. For "zhang~san" with positions 0 and 6: "zhang"
			// adds 0 - 0 + 0 = 0, then "san" (base 5, offset 6) adds 6 - 6 + 5 = 5, giving
			// "zhangsan" with 0 and 5.
			int tokenCount = this.matcher.tokenCount;
			int pinyinLength = this.pinyinKey.pinyin.length();
			int tildeIndex = this.pinyinKey.pinyin.indexOf('~');
			StringBuffer buffer = new StringBuffer();
			int offset = 0;
			int segmentLen = tildeIndex != -1 ? tildeIndex : pinyinLength;
			int resultIndex = 0;
			
			while (true) {
				
				int base = buffer.length();
				String segment = this.pinyinKey.pinyin.substring(offset, offset + segmentLen);
				boolean polyphone = segment.indexOf('^') != -1;
				int segmentEnd = offset + segmentLen;
				int segmentMatches = 0;
				int relativeOffset = offset;

				// Positions are consumed in order while they fall before the segment end, so they
				// must be ascending.
				for (; (resultIndex < tokenCount) && 
											(((Integer) this.matcher.positions
															.get(resultIndex)) < segmentEnd); resultIndex++) {
					int position = ((Integer) this.matcher.positions
														.get(resultIndex)).intValue();

					if (segmentMatches == 0) {
						segmentMatches++;
						// In a segment holding '^', offsets count from the first match, and the
						// text appended runs from there to the next '^', so only the matched
						// reading is shown.
						if (polyphone) {
							relativeOffset = position;
						}
					}
					list.add(new Integer(position - relativeOffset + base));
				}
				if (polyphone) {
					if (segmentMatches > 0) {
						int start = relativeOffset - offset;
						int caretIndex = segment.substring(start).indexOf('^');
						if (caretIndex != -1) {
							buffer.append(segment.substring(start, caretIndex
											+ start));
						} else {
							buffer.append(segment.substring(start));
						}
					} else {
						int caretPos = segment.indexOf('^');
						int caretIndex = segment.substring(caretPos + 1).indexOf('^');
						buffer.append(segment.substring(caretPos + 1, caretIndex + 1));
					}
				} else {
					buffer.append(segment);
				}
				if (segmentEnd >= pinyinLength) {
					name = buffer.toString();
					break;
				}
				// Skips the '~' separator; the last segment is the one ending at the pinyin
				// length.
				offset = segmentEnd + 1;
				String remaining = this.pinyinKey.pinyin.substring(offset);
				tildeIndex = remaining.indexOf('~');
				segmentLen = tildeIndex == -1 ? remaining.length()
						: tildeIndex;
			}

		} else {
			name = buildPlainName(list);
		}
		
		return name;
	
	}

	/**
	 * Returns the original text unchanged and maps each segment to its place in it: a CJK
	 * ideograph (U+4E00 to U+9FA5) takes one character, a letter or digit run as many as the
	 * segment has. For "张三" with pinyin "zhang~san" and positions 0 and 6, '张' gets 0 and '三' gets
	 * 1.
	 */
	private String buildPlainName(ArrayList list) {

		String name;
		String text = this.pinyinKey.text;
		int textLength = text.length();
		char[] characters = text.toCharArray();
		int tildeIndex = this.pinyinKey.pinyin.indexOf('~');
		int tokenCount = this.matcher.tokenCount;
		int pinyinLength = this.pinyinKey.pinyin.length();
		int textIndex = 0;
		int i = 0;
		int firstPosition = 0;
		int segmentLen = tildeIndex != -1 ? tildeIndex : pinyinLength;
		int segmentStart = 0;
		
		while (true) {

			String segment = this.pinyinKey.pinyin.substring(segmentStart, segmentStart + segmentLen);
			int segmentEnd = segmentStart + segmentLen;
			boolean chineseMatch = true;
			int j = textIndex;

			// skip to the next Chinese character or letter/digit of the text
			for (; j < textLength; j++) {

				char ch = characters[j];

				if ((ch >= '一') && (ch <= '龥')) {
					chineseMatch = true;
					break;
				} else if (((ch < '0') || (ch > '9')) && 
														((ch < 'A') || (ch > 'Z')) && 
														((ch < 'a') || (ch > 'z'))) {
					continue;
				} else {
					chineseMatch = false;
					break;
				}
			}
			
			int segmentMatches = 0;

			while (i < tokenCount) {
				
				int position = ((Integer) this.matcher.positions.get(i)).intValue();
				
				if (position >= segmentEnd) {
					break;
				}
				
				// A Chinese character is marked once, however many of its pinyin letters matched.
				if (chineseMatch) {
					if (segmentMatches == 0) {
						list.add(new Integer(j));
						segmentMatches++;
					}

				} else {

					if (segmentMatches == 0) {
						segmentMatches++;
						firstPosition = position;
					}
					// Latin matches are offset from the first match in the segment, not from the
					// segment start.
					list.add(new Integer(position + j - firstPosition));
				}
				i++;
			}

			if (segmentEnd >= pinyinLength) {
				name = text;
				break;
			}

			segmentStart = segmentEnd + 1;
			String remaining = this.pinyinKey.pinyin.substring(segmentStart);
			tildeIndex = remaining.indexOf('~');

			// Latin runs advance by the segment length, Chinese characters by one.
			if (!chineseMatch) {
				j += segment.length();
			} else {
				j++;
			}

			// Stops once the text runs out, even if pinyin segments remain.
			if (j >= textLength) {
				name = text;
				break;
			}

			segmentLen = tildeIndex == -1 ? remaining.length()
					: tildeIndex;
			textIndex = j;
		}

		return name;
	}
}
