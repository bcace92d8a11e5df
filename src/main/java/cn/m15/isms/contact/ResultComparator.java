/*
 * Orders ContactItem objects for sorting: starred contacts come first, and two unstarred contacts
 * are ordered by the pinyin string of their first key.
 */
package cn.m15.isms.contact;

import java.util.Comparator;

final class ResultComparator implements Comparator {
	private ContactManager manager;

	ResultComparator(ContactManager manager) {
		this.manager = manager;
	}

	@Override
	public final int compare(Object o1, Object o2) {
		ContactItem one = (ContactItem) o1;
		ContactItem another = (ContactItem) o2;

		// Mixed pair: the starred item always sorts before the other.
		if (one.starred != another.starred) {
			return one.starred ? -1 : 1;
		} else if (one.starred && another.starred) {
			// Two starred items sort by ascending timesContacted, so the less contacted one comes
			// first.
			return one.timesContacted - another.timesContacted;
		} else {

			PinyinKey oneKey;
			String oneKeyStr;
			PinyinKey anotherKey;
			String anotherKeyStr;

			oneKey = (PinyinKey) one.entries.get(0);
			anotherKey = (PinyinKey) another.entries.get(0);

			// A null first key ends the comparison as equal.
			if (oneKey == null || anotherKey == null) {
				return 0;
			}

			oneKeyStr = oneKey.pinyin;
			// A leading '^' is dropped before comparing, so "^ZHANG" compares as "ZHANG" and sorts
			// after "LI".
			if (oneKeyStr.charAt(0) == '^') {
				oneKeyStr = oneKeyStr.substring(1);
			}

			anotherKeyStr = anotherKey.pinyin;
			if (anotherKeyStr.charAt(0) == '^') {
				anotherKeyStr = anotherKeyStr.substring(1);
			}

			return oneKeyStr != null ? oneKeyStr.compareTo(anotherKeyStr) : 1;
		}
	}
}
