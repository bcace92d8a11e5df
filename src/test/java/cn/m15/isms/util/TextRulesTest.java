/*
 * Checks text helpers under Robolectric, which supplies Android's text and resource classes. It
 * covers number forms in NumberUtils and ApiConfig, smiley spans from SmileyParser, pinyin keys
 * from PinyinConverter and how Searcher matches them, and the encrypt and decrypt pair of
 * CryptUtils. The contact helper builds a ContactItem with one pinyin key. The search helper feeds
 * Searcher one key press at a time and joins each search thread before the next, so the results
 * list is complete when it returns.
 */
package cn.m15.isms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;

import cn.m15.isms.contact.ContactItem;
import cn.m15.isms.contact.PinyinConverter;
import cn.m15.isms.contact.PinyinKey;
import cn.m15.isms.contact.NameEntry;
import cn.m15.isms.contact.Searcher;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Text rules: number forms, smileys, pinyin keys and search, the prefs cipher. */
@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {

	@Test
	public void numberForms() {
		assertEquals("13800000000", NumberUtils.stripCountryCode("+8613800000000"));
		assertEquals("13800000000", NumberUtils.stripCountryCode("008613800000000"));
		assertEquals("13800000000", NumberUtils.stripCountryCode("13800000000"));
		assertEquals("alice", NumberUtils.stripSipUri("sip:alice@fetion.example"));
		assertEquals("13800000000", NumberUtils.stripSipUri("13800000000"));
		assertEquals("1380001", NumberUtils.digitsOnly("+138-000 1"));
		assertEquals("13800000000", NumberUtils.removeBeforeDot("86.13800000000"));
		// The input has 16 characters; the first 14 are kept and "..." is appended.
		assertEquals("abcdefghijklmn...", NumberUtils.ellipsize("abcdefghijklmnop"));
		// The +86 prefix becomes "86." in front of the number, the same form that removeBeforeDot
		// strips above.
		assertEquals("86.13800000000", ApiConfig.normalizePhone("+8613800000000"));
	}

	@Test
	public void smileysBecomeImageSpansAndTheTextKeepsItsCase() {
		SmileyParser.init(RuntimeEnvironment.getApplication());
		CharSequence text = SmileyParser.getInstance().addSmileys("Hi :) and :P");
		// The string is unchanged; the smileys are only covered by spans.
		assertEquals("Hi :) and :P", text.toString());
		Spanned spanned = (Spanned) text;
		ImageSpan[] spans = spanned.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(2, spans.length);
		int[] starts = { spanned.getSpanStart(spans[0]), spanned.getSpanStart(spans[1]) };
		Arrays.sort(starts);
		// In "Hi :) and :P" the first ':' is at index 3 and the second at 10. The starts are
		// sorted because getSpans gives no order.
		assertEquals(3, starts[0]);
		assertEquals(10, starts[1]);
	}

	/**
	 * Builds one type-1 pinyin key from the whole name, plus one name entry. A '^' in the pinyin,
	 * as in "^CENG^ZENG", marks a polyphone.
	 */
	private static ContactItem contact(PinyinConverter converter, String name) {
		ContactItem c = new ContactItem();
		c.displayName = name;
		PinyinKey key = new PinyinKey();
		key.type = 1;
		key.text = name;
		key.pinyin = converter.toPinyin(name);
		key.hasPolyphone = key.pinyin.indexOf('^') != -1;
		c.addPinyinKey(key);
		c.names.add(new NameEntry(name));
		return c;
	}

	/** Types the query one letter at a time, as the search screen does (one word per key). */
	private static ArrayList search(ArrayList items, String query) throws InterruptedException {
		// A fresh Searcher is made for each call, and it fills the results list given to setItems.
		Searcher searcher = new Searcher(new Handler(Looper.getMainLooper()));
		ArrayList results = new ArrayList();
		searcher.setItems(items, results);
		ArrayList words = new ArrayList();
		for (int i = 0; i < query.length(); i++) {
			words.add(query.substring(i, i + 1));
			// Each key press passes a copy of the word list, so that the later adds do not change
			// a list the searcher already holds.
			searcher.setWords(new ArrayList(words));
			searcher.setQuery(query.substring(0, i + 1));
			// startSearch returns the thread doing the work; joining it keeps each search from
			// overlapping the next key press.
			searcher.startSearch().join();
		}
		return results;
	}

	@Test
	public void pinyinKeysAndSearchMatches() throws Exception {
		PinyinConverter converter = new PinyinConverter();
		assertTrue(converter.init());
		// '~' separates syllables.
		assertEquals("ZHANG~SAN", converter.toPinyin("张三"));
		// '^' lists both readings of the polyphone. The Latin letters are upper-cased, and the
		// space and the letter-to-digit change each start a new part.
		assertEquals("^CENG^ZENG~XIAO~MING~LI~2", converter.toPinyin("曾小明 Li2"));

		ContactItem zhang = contact(converter, "张三");
		ContactItem li = contact(converter, "李四");
		ContactItem zeng = contact(converter, "曾小明");
		ArrayList items = new ArrayList(Arrays.asList(li, zhang, zeng));

		// initials, lower case typing
		ArrayList found = search(items, "zs");
		assertEquals(1, found.size());
		assertSame(zhang, found.get(0));
		ArrayList marks = new ArrayList();
		// The marks are 0 and 5, the positions in "ZHANGSAN" of the Z and S that the initials "zs"
		// matched.
		assertEquals("ZHANGSAN", zhang.buildDisplayName(marks));
		assertEquals(Arrays.asList(0, 5), marks);

		// either reading of a polyphone
		assertSame(zeng, search(items, "zxm").get(0));
		// Both readings of the polyphone find the same contact.
		assertSame(zeng, search(items, "cxm").get(0));
		// the Chinese text itself
		found = search(items, "李");
		// The Chinese character itself matches only its own contact.
		assertEquals(1, found.size());
		assertSame(li, found.get(0));
		// No contact matches the query "qq".
		assertTrue(search(items, "qq").isEmpty());
	}

	@Test
	public void cipherRoundTrip() throws Exception {
		// Encrypts "secret 123" with the seed "seed".
		String sealed = CryptUtils.encrypt("seed", "secret 123");
		assertNotEquals("secret 123", sealed);
		assertTrue(sealed.matches("[0-9A-F]+"));
		assertEquals("secret 123", CryptUtils.decrypt("seed", sealed));
		// The output is upper-case hex and the same for each call with the same seed and text; a
		// different seed gives different output.
		assertEquals(sealed, CryptUtils.encrypt("seed", "secret 123"));
		assertFalse(sealed.equals(CryptUtils.encrypt("other", "secret 123")));
	}
}
