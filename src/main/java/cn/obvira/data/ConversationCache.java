/*
 * Holds the Conversation objects in memory in one singleton set, and every lookup and change locks
 * that instance. Lookups scan the set linearly, by thread id or by recipient list. put refuses a
 * conversation the set already contains, and remove and retainThreadIds drop entries by thread id.
 */
package cn.obvira.data;

import android.util.Log;

import cn.m15.isms.IsmsLog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

final class ConversationCache {
  private static ConversationCache instance = new ConversationCache();
  private final HashSet conversations;

  private ConversationCache() {
    this.conversations = new HashSet(10);
  }

  static ConversationCache getInstance() {
    return instance;
  }

  static Conversation findByThreadId(long threadId) {
    synchronized (instance) {
      Iterator iterator = instance.conversations.iterator();
      do {
        if (!iterator.hasNext())
          return null;
        Conversation conv = (Conversation) iterator.next();
        if (conv.getThreadId() == threadId)
          return conv;
      } while (true);
    }
  }

  static Conversation findByRecipients(ContactList recipients) {
    synchronized (instance) {
      if (Log.isLoggable("ISMS:threadcache", Log.VERBOSE))
        IsmsLog.debug("Conversation get with ContactList: " + recipients);
      Iterator iterator = instance.conversations.iterator();
      do {
        if (!iterator.hasNext())
          return null;
        Conversation conv = (Conversation) iterator.next();
        // Matches through ContactList.equals and returns the first match, so set iteration order
        // decides when several conversations match.
        if (conv.getRecipients().equals(recipients))
          return conv;
      } while (true);
    }
  }

  static void put(Conversation conv) {
    synchronized (instance) {
      if (Log.isLoggable("ISMS:threadcache", Log.VERBOSE))
        IsmsLog.debug("Conversation.Cache.put: conv= " + conv + ", hash: "
            + conv.hashCode());
      // Duplicates are judged by Conversation's equals and hashCode, and a duplicate throws
      // instead of replacing the entry.
      if (instance.conversations.contains(conv))
        throw new IllegalStateException("cache already contains " + conv + " threadId: "
            + conv.threadId);
      instance.conversations.add(conv);
    }
  }

  static void remove(long threadId) {
    synchronized (instance) {
      Iterator iterator = instance.conversations.iterator();
      while (iterator.hasNext()) {
        Conversation conv = (Conversation) iterator.next();
        if (conv.getThreadId() == threadId) {
          // Returning right after the removal keeps the iterator from advancing over the changed
          // set. Only the first conversation with this thread id is removed.
          instance.conversations.remove(conv);
          return;
        }
      }
    }
  }

  static void dumpCache() {
    synchronized (instance) {
      IsmsLog.debug("Conversation dumpCache: ");
      for (Object obj : instance.conversations) {
      }
      return;
    }
  }

  /**
   * threadIds must hold Long values, since contains is called with a boxed Long. An empty set
   * clears the cache.
   */
  static void retainThreadIds(Set threadIds) {
    synchronized (instance) {
      Iterator iterator = instance.conversations.iterator();
      do {
        if (!iterator.hasNext())
          return;
        if (threadIds.contains(Long.valueOf(((Conversation) iterator.next()).getThreadId())))
          continue;
        iterator.remove();
      } while (true);
    }
  }
}
