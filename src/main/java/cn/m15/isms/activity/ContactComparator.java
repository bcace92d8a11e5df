package cn.m15.isms.activity;

import java.util.Comparator;

import cn.m15.isms.contact.ContactItem;
import cn.m15.isms.contact.PinyinKey;

/**
 * Orders contacts with position 1 first, then by the pinyin of their first entry.
 */
final class ContactComparator
  implements Comparator
{

  ContactComparator(NewMessageAddContactsActivity activity2)
  {
        activity = activity2;
      }

  private NewMessageAddContactsActivity activity;

  public final int compare(Object paramObject1, Object paramObject2)
  {
    ContactItem localContact21 = (ContactItem)paramObject1;
    ContactItem localContact22 = (ContactItem)paramObject2;
    // When positions differ, the contact whose position is 1 sorts first.
    if (localContact21.position != localContact22.position)
      return localContact21.position == 1 ? -1 : 1;
    PinyinKey localPinyinKey1 = (PinyinKey)localContact21.entries.get(0);
      PinyinKey localPinyinKey2 = (PinyinKey)localContact22.entries.get(0);
    // A contact without a first pinyin key compares as equal to any other.
    if ((localPinyinKey1 == null) || (localPinyinKey2 == null))
      return 0;
      String str2 = localPinyinKey1.pinyin;
    // a leading '^' is ignored when sorting
    if (str2.charAt(0) == '^')
      str2 = str2.substring(1);
    String str1 = localPinyinKey2.pinyin;
    if (str1.charAt(0) == '^')
      str1 = str1.substring(1);
    return str2 != null ? str2.compareTo(str1) : 1;
  }
}
