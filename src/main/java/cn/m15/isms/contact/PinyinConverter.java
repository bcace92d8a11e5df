package cn.m15.isms.contact;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.util.ArrayList;

/**
 * Turns a name into the search key form: upper case, one segment per Chinese character and one per
 * run of letters or of digits, joined by '~'; a character with several readings is written
 * "^READ1^READ2". Other characters are left out. For example "曾小明 Li" gives
 * "^CENG^ZENG~XIAO~MING~LI".
 */
public final class PinyinConverter {

	private HanyuPinyinOutputFormat format;

	/** False when the pinyin data cannot be loaded. */
	public final boolean init() {
		try {
			format = new HanyuPinyinOutputFormat();
			format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
			format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
			format.setVCharType(HanyuPinyinVCharType.WITH_V);
			return PinyinHelper.toHanyuPinyinStringArray('\u4e2d', format) != null;
		} catch (Throwable e) {
			return false;
		}
	}

	public final String toPinyin(String text) {
		StringBuilder key = new StringBuilder();
		int length = text == null ? 0 : text.length();
		int i = 0;
		while (i < length) {
			char c = text.charAt(i);
			String segment;
			if (c >= '\u4e00' && c <= '\u9fa5') {
				segment = readings(c);
				i++;
			} else if (isLetter(c) || isDigit(c)) {
				boolean letters = isLetter(c);
				int start = i;
				while (i < length && (letters ? isLetter(text.charAt(i)) : isDigit(text.charAt(i)))) {
					i++;
				}
				segment = text.substring(start, i).toUpperCase();
			} else {
				i++;
				continue;
			}
			if (key.length() > 0) {
				key.append('~');
			}
			key.append(segment);
		}
		return key.toString();
	}

	private String readings(char c) {
		String[] all = null;
		try {
			all = PinyinHelper.toHanyuPinyinStringArray(c, format);
		} catch (Exception e) {
		}
		ArrayList distinct = new ArrayList();
		for (int i = 0; all != null && i < all.length; i++) {
			if (all[i].length() > 0 && !distinct.contains(all[i])) {
				distinct.add(all[i]);
			}
		}
		if (distinct.size() == 0) {
			return String.valueOf(c);
		}
		if (distinct.size() == 1) {
			return (String) distinct.get(0);
		}
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < distinct.size(); i++) {
			buf.append('^').append((String) distinct.get(i));
		}
		return buf.toString();
	}

	private static boolean isLetter(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	private static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}
}
