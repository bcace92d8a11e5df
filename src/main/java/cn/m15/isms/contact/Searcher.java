/*
 * Finds contacts whose pinyin keys match a query entered as a growing list of words, reusing the
 * work already done for earlier words. After setItems and setWords, search scans every contact for
 * the first word, attaching one-token PinyinMatcher objects to each ContactItem and caching hits
 * in candidates. For each later word, refine only extends the candidates that matched all earlier
 * words. search then picks each full match's best-scoring matcher, adds plain substring matches on
 * names, sorts the caller's results list and posts message code 21 to the handler. Candidates and
 * doneCount persist between calls, and reset clears them before a new query.
 */
package cn.m15.isms.contact;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Searches contacts by the pinyin keys of their names.
 */
public final class Searcher {

	String query; // query from user input

	ArrayList words; // input words of the query

	/**
	 * Kept equal to words.size() by setWords; it counts as "new" words only while it exceeds
	 * doneCount.
	 */
	int wordCount; // count of words in query

	private ArrayList pending;

	ArrayList items; // all contacts

	ArrayList results; // matching contacts handed to the client

	ArrayList candidates; // cached candidates for current queries

	/*
	 * receives a message when a search on the separate thread is done.
	 */
	Handler handler = null;

	/*
	 * when set, a search skips matching and sorting
	 */
	public boolean unsorted;

	/*
	 * count of words already searched
	 */
	int doneCount;

	public static boolean enabled = true;

	private static boolean fuzzy = true; // if fuzzy search is enabled

	/**
	 * Indexed by PinyinKey.type; keys whose flag is off are never matched, and flag 0 also turns
	 * on the plain name pass in search.
	 */
	static boolean enabledFlags[] = new boolean[11]; // pinyin key types to search

	static {
		enabledFlags[0] = true;
		enabledFlags[1] = true;
	}

	public Searcher(Handler handler) {
		this.handler = handler;
		wordCount = 0;
		doneCount = 0;
		words = null;
		items = null;
		results = null;
		candidates = new ArrayList();
		pending = new ArrayList();
	}

	public final void setWords(ArrayList words) {
		wordCount = words.size();
		this.words = words;
	}

	public final void setQuery(String query) {
		this.query = query;
	}

	public final String getQuery() {
		return query;
	}

	public final void setItems(ArrayList items, ArrayList results) {
		this.items = items;
		this.results = results;
	}

	/**
	 * Clears the matchers of cached candidates so they carry nothing into the next query; zeroing
	 * doneCount lets the next first word trigger a full scan.
	 */
	public final void reset() {
		// purge contacts in candidates
		for (int i = 0, size = candidates.size(); i < size; i++) {
			ContactItem o = (ContactItem) candidates.get(i);
			if (o != null) {
				o.matchers.clear();
			}
		}

		candidates.clear();
		pending.clear();

		// request gc (not guaranteed)
		System.gc();

		wordCount = 0;
		doneCount = 0;

		query = "";
	}

	public final Thread startSearch() {
		Thread thread = new SearchThread(this);
		thread.start();
		return thread;

	}

	/*
	 * Matches the words not yet searched, collects and sorts the results and
	 * notifies the handler.
	 */
	static void search(Searcher searcher) {
		// The results list is rebuilt on every call, so the caller's list never holds stale
		// entries.
		searcher.results.clear();
		// Matching runs only for words that arrived since the last call; when words were removed,
		// it is skipped and the trimming below shrinks each contact's matchers instead.
		if (searcher.doneCount < searcher.wordCount) {
			if (searcher.wordCount == 1) {
				// Characters are uppercased because the keys are searched with upper-case letters,
				// here and in refine.
				ArrayList inputChars = new ArrayList();
				String word = (String) searcher.words.get(0);
				int wordLength = word.length();
				for (int i = 0; i < wordLength; i++) {
					inputChars.add(Character.valueOf(Character.toUpperCase(word
							.charAt(i))));
				}
				int itemCount = searcher.items.size();
				for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
					ContactItem current = (ContactItem) searcher.items.get(itemIndex);
					current.matchers.clear();
					current.matchedCount = 0;
					int entryCount = current.entries.size();
					for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
						PinyinKey currentPinyinKey = (PinyinKey) current.entries
								.get(entryIndex);
						if (enabledFlags[currentPinyinKey.type]) {
							// Each character of the word is tried on its own as a possible first
							// token, so a two-character word can add two one-token matchers for
							// one key.
							for (int processIndex = 0; processIndex < wordLength; processIndex++) {
								char currentInput = ((Character) inputChars
										.get(processIndex)).charValue();
								String currentPinyinData = currentPinyinKey.pinyin;
								boolean isCaretEnabled;
								int matchResult;
								if (Character.isDigit(currentInput)) {
									// An empty key is skipped so that charAt(0) cannot fail.
									if (currentPinyinData.length() == 0) {
										continue;
									}
									if (currentInput == currentPinyinData.charAt(0)) {
										isCaretEnabled = false;
										matchResult = 0;
									} else {
										// A digit matches at the start of the key or right after a
										// '~'; for key "AB~3" and input '3', indexOf gives 2 and
										// the position becomes 3, the digit itself.
										matchResult = currentPinyinData.indexOf("~"
												+ currentInput);
										if (matchResult != -1) {
											matchResult++;
										}
										isCaretEnabled = false;
									}
								} else {
									matchResult = currentPinyinData
											.indexOf(currentInput);
									if (matchResult != -1
											&& currentPinyinKey.hasPolyphone) {
										// For polyphone keys the caret state of the hit is kept,
										// because refine uses it to decide where the next token
										// may start.
										isCaretEnabled = ContactItem.isCaretAt(
												currentPinyinData, matchResult);
									} else {
										isCaretEnabled = false;
									}
								}
								if (matchResult != -1) {
									PinyinMatcher firstPinyinMatcher = new PinyinMatcher();
									firstPinyinMatcher.pinyinKey = currentPinyinKey;
									firstPinyinMatcher.runStart = 0;
									firstPinyinMatcher.tokenCount = 1;
									firstPinyinMatcher.text = firstPinyinMatcher.text
											+ currentInput;
									firstPinyinMatcher.positions.add(new Integer(
											matchResult));
									firstPinyinMatcher.isCaretEnabled = isCaretEnabled;
									current.matchers.add(firstPinyinMatcher);
								}
							}
							// The matchedCount check adds a contact to candidates only once, even
							// when several of its keys match.
							if (current.matchers.size() > 0
									&& current.matchedCount == 0) {
								current.matchedCount = 1;
								searcher.candidates.add(current);
							}
						}
					}
				}
			} else {
				searcher.refine();
			}
		}
		int candidatesCount = searcher.candidates.size();
		// When unsorted is set, nothing is collected, so results stays empty after the clear
		// above.
		if (!searcher.unsorted) {
			for (int candidatesIndex = 0; candidatesIndex < candidatesCount; candidatesIndex++) {
				ContactItem current = (ContactItem) searcher.candidates
						.get(candidatesIndex);
				if (current.matchedCount >= searcher.wordCount) {
					int matcherCount = current.matchers.size();
					// drop matchers of words that are no longer in the query
					if (current.matchedCount > searcher.wordCount) {
						current.matchedCount = searcher.wordCount;
						for (int i = matcherCount - 1; i >= 0; i--) {
							if (((PinyinMatcher) current.matchers.get(i)).tokenCount > searcher.wordCount) {
								current.matchers.remove(i);
							}
						}
					}
					current.matcher = null;
					int remainingCount = current.matchers.size();
					for (int i = 0; i < remainingCount; i++) {
						PinyinMatcher matcher = (PinyinMatcher) current.matchers
								.get(i);
						if (matcher.tokenCount == searcher.wordCount) {
							int score = matcher.getScore();
							// The strict comparison keeps the earliest matcher among those with
							// equal scores.
							if (current.matcher == null
									|| score > current.priority) {
								current.matcher = matcher;
								current.pinyinKey = matcher.pinyinKey;
								current.priority = score;
							}
						}
					}
					searcher.results.add(current);
				}
			}
			// plain text matching of the names
			if (enabledFlags[0]) {
				int queryLength = searcher.query.length();
				if (queryLength > 0) {
					int itemCount = searcher.items.size();
					for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
						ContactItem current = (ContactItem) searcher.items.get(itemIndex);
						// Only contacts not already fully matched by pinyin are tested, so a
						// contact is not added twice by the two passes.
						if (current.matchedCount < searcher.wordCount) {
							current.priority = 0;
							int nameCount = current.names.size();
							for (int i = 0; i < nameCount; i++) {
								NameEntry name = (NameEntry) current.names.get(i);
								// Each name records where the whole query occurs in its text, or
								// -1 and 0 when it does not occur; the contact enters results once
								// with priority 1.
								int matchStart = name.text.indexOf(searcher.query);
								if (matchStart != -1) {
									name.matchStart = matchStart;
									name.matchLength = queryLength;
									if (current.priority == 0) {
										current.priority = 1;
										current.pinyinKey = (PinyinKey) current.entries
												.get(0);
										searcher.results.add(current);
									}
								} else {
									name.matchStart = -1;
									name.matchLength = 0;
								}
							}
						}
					}
				}
			}
			// Sorts by ContactItem's natural ordering.
			Collections.sort(searcher.results);
		}
		// Set even when unsorted, so a repeated call without new words does no matching.
		searcher.doneCount = searcher.wordCount;
		Message message = new Message();
		message.what = 21;
		// The handler must not be null here, because sendMessage is called without a check.
		searcher.handler.sendMessage(message);
	}

	/**
	 * Extends with the last word only those candidates whose matchedCount shows they matched every
	 * earlier word, adding a matcher for each way the word's characters can continue an existing
	 * match.
	 */
	final void refine() {
		final String word = (String) words.get(wordCount - 1);
		final int wordLength = word.length();
		final int candidatesCount = candidates.size();
		ContactItem current;
		for (int candidatesIndex = 0; candidatesIndex < candidatesCount; candidatesIndex++) {
			current = (ContactItem) candidates.get(candidatesIndex);
			if (current.matchedCount != wordCount - 1) {
				continue;
			}
			// Matchers are appended in rising tokenCount order, so walking back from the end
			// visits the newest tier and stops at the first older one; matchers appended during
			// this loop lie past its start index and are not revisited.
			for (int pinyinMatcherIndex = current.matchers.size() - 1; pinyinMatcherIndex >= 0; pinyinMatcherIndex--) {
				PinyinMatcher nextPinyinMatcher, possiblePinyinMatcher;
				possiblePinyinMatcher = (PinyinMatcher) current.matchers
						.get(pinyinMatcherIndex);
				if (possiblePinyinMatcher.tokenCount != wordCount - 1) {
					break;
				}
				for (int processIndex = 0; processIndex < wordLength; processIndex++) {
					final char currentInput = word.charAt(processIndex);
					final char currentInputUpper = Character
							.toUpperCase(currentInput);
					// current key string to be matched
					String tmpKeyStr;
					if (fuzzy) {

						// Fuzzy matching extends the current run of letters, which starts at index
						// runStart, with the new character. It then looks for the whole run as
						// one block, starting at the key position of the run's first letter.
						int startMatchPos = possiblePinyinMatcher.runStart;
						tmpKeyStr = possiblePinyinMatcher.text
								.substring(startMatchPos);
						int fuzzyStart = ((Integer) possiblePinyinMatcher.positions
								.get(startMatchPos)).intValue();

						tmpKeyStr += currentInputUpper;
						String currentKey = possiblePinyinMatcher.pinyinKey.pinyin;
						int matchResult = currentKey.substring(fuzzyStart)
								.indexOf(tmpKeyStr);
						if (matchResult != -1) {
							nextPinyinMatcher = new PinyinMatcher();

							nextPinyinMatcher.pinyinKey = possiblePinyinMatcher.pinyinKey;

							nextPinyinMatcher.tokenCount = possiblePinyinMatcher.tokenCount + 1;
							nextPinyinMatcher.text = possiblePinyinMatcher.text
									+ currentInputUpper;

							// A hit right at the run start keeps the existing positions and
							// appends one, 3 + 3 - 1 = 5 in the example.
							if (matchResult == 0) {
								int copySize = possiblePinyinMatcher.positions
										.size();
								for (int i = 0; i < copySize; i++) {
									nextPinyinMatcher.positions
											.add(possiblePinyinMatcher.positions
													.get(i));
								}
								// then add last char position
								nextPinyinMatcher.positions
										.add(new Integer(fuzzyStart
												+ tmpKeyStr.length() - 1));
								nextPinyinMatcher.isCaretEnabled = possiblePinyinMatcher.isCaretEnabled;

							} else {

								// A later hit moves the whole run: positions before the run are
								// kept, and the run gets fresh positions from the new location,
								// with the caret state recomputed.
								for (int i = 0; i < startMatchPos; i++) {
									nextPinyinMatcher.positions
											.add(possiblePinyinMatcher.positions
													.get(i));
								}
								for (int i = 0, matchLength = tmpKeyStr
										.length(); i < matchLength; i++) {
									nextPinyinMatcher.positions
											.add(new Integer(fuzzyStart
													+ matchResult + i));
								}
								if (nextPinyinMatcher.pinyinKey.hasPolyphone) {
									nextPinyinMatcher.isCaretEnabled = ContactItem
											.isCaretAt(currentKey, fuzzyStart
													+ matchResult);
								}
							}
							nextPinyinMatcher.runStart = possiblePinyinMatcher.runStart;
							current.matchers.add(nextPinyinMatcher);
						}
					}

					// Positions holds one key index per token, so index tokenCount - 1 is the last
					// matched position and the new token must start after it.
					int currentPos = ((Integer) possiblePinyinMatcher.positions
							.get(possiblePinyinMatcher.tokenCount - 1))
							.intValue()
							+ 1;
					// current data to be matched
					final PinyinKey currentPinyinKey = possiblePinyinMatcher.pinyinKey;
					String currentPinyinData;

					currentPinyinData = currentPinyinKey.pinyin;
					// After a caret hit in a polyphone key, a new token may only begin at the next
					// '~'; if there is none, this character cannot start a token and is skipped.
					if (currentPinyinKey.hasPolyphone
							&& possiblePinyinMatcher.isCaretEnabled) {
						int aimPos = currentPinyinData.substring(currentPos)
								.indexOf('~');
						if (aimPos == -1) {
							continue;
						} else {
							currentPos += aimPos;
							currentPinyinData = currentPinyinData
									.substring(currentPos);
						}
					} else {
						currentPinyinData = currentPinyinData
								.substring(currentPos);
					}

					int matchResult = -1;
					boolean isCaretEnabled = false;

					// As in search, a digit must follow a '~', and the index is moved one past
					// that '~'.
					if (Character.isDigit(currentInputUpper)) {
						matchResult = currentPinyinData.indexOf("~"
								+ currentInputUpper);
						if (matchResult != -1)
							matchResult++;
					} else {
						matchResult = currentPinyinData
								.indexOf(currentInputUpper);
						if (matchResult != -1 && currentPinyinKey.hasPolyphone) {
							isCaretEnabled = ContactItem.isCaretAt(
									currentPinyinKey.pinyin, currentPos + matchResult);
						}
					}

					// current pinyin matches
					if (matchResult != -1) {
						nextPinyinMatcher = new PinyinMatcher();
						nextPinyinMatcher.tokenCount = possiblePinyinMatcher.tokenCount;
						nextPinyinMatcher.text = possiblePinyinMatcher.text;
						nextPinyinMatcher.pinyinKey = possiblePinyinMatcher.pinyinKey;
						// Positions are cloned so the parent matcher stays usable for the other
						// characters and for later deletions.
						nextPinyinMatcher.positions = (ArrayList) possiblePinyinMatcher.positions
								.clone();

						nextPinyinMatcher.pinyinKey = currentPinyinKey;
						// The new token starts a fresh run, which the fuzzy branch extends with
						// later words.
						nextPinyinMatcher.runStart = nextPinyinMatcher.tokenCount;
						nextPinyinMatcher.tokenCount++;
						nextPinyinMatcher.text += currentInputUpper;
						nextPinyinMatcher.positions.add(new Integer(currentPos
								+ matchResult));
						nextPinyinMatcher.isCaretEnabled = isCaretEnabled;
						current.matchers.add(nextPinyinMatcher);
					}
				}
			}
			// A successful extension is appended last, so a full tokenCount at the end of the list
			// marks the contact as matching every word.
			if (((PinyinMatcher) current.matchers.get(current.matchers
					.size() - 1)).tokenCount == wordCount) {
				current.matchedCount = wordCount;
			}
		}
	}
}
