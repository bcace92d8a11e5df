/*
 * Comparator that orders contact items first by position, with position 1 ahead of other values,
 * then by the pinyin of each item's first key.
 */
package cn.m15.isms.activity;

import java.util.Comparator;

import cn.m15.isms.contact.ContactItem;
import cn.m15.isms.contact.PinyinKey;

final class ContactComparator
  implements Comparator
{

  ContactComparator(NewMessageAddContactsActivity activity)
  {
        this.activity = activity;
      }

  private NewMessageAddContactsActivity activity;

  public final int compare(Object o1, Object o2)
  {
    ContactItem first = (ContactItem)o1;
    ContactItem second = (ContactItem)o2;
    if (first.position != second.position)
      return first.position == 1 ? -1 : 1;
    PinyinKey firstKey = (PinyinKey)first.entries.get(0);
      PinyinKey secondKey = (PinyinKey)second.entries.get(0);
    // A missing first key on either side makes the two items compare as equal.
    if ((firstKey == null) || (secondKey == null))
      return 0;
      // One leading caret is dropped on each side, so "^zhang" and "li" compare as "zhang" against
      // "li" and the second item sorts first.
      String firstPinyin = firstKey.pinyin;
    // a leading '^' is ignored when sorting
    if (firstPinyin.charAt(0) == '^')
      firstPinyin = firstPinyin.substring(1);
    String secondPinyin = secondKey.pinyin;
    if (secondPinyin.charAt(0) == '^')
      secondPinyin = secondPinyin.substring(1);
    return firstPinyin != null ? firstPinyin.compareTo(secondPinyin) : 1;
  }
}
