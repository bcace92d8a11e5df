/*
 * Looks through the owner's buddies for a muted one that has an account with presence above 0. It
 * unmutes that buddy and sends the account's pending items through
 * IChatManager.sendPendingAccount. Each run handles at most one buddy and then returns.
 */
package cn.m15.isms.xmpp;

import java.util.Iterator;

final class PendingSender
  implements Runnable
{
  private IChatManager owner;

  PendingSender(IChatManager manager)
  {
    this.owner = manager;
  }

  public final void run()
  {
	  int buddySize = this.owner.buddies.size();
	  for (int i = 0; i < buddySize; i++) {
	      ContactGroup buddy = (ContactGroup)this.owner.buddies.get(i);
	      if (!buddy.muted)
	        continue;
	      Iterator accountIterator = buddy.accounts.iterator();
	      while (accountIterator.hasNext()) {
	        String account = (String)accountIterator.next();
	        Object presence = this.owner.presenceMap.get(account);
	        // A missing presence, or the 0 that RosterListener stores for new accounts, counts as
	        // unavailable.
	        if ((presence == null) || (((Integer)presence).intValue() <= 0))
	          continue;
	        buddy.muted = false;
	        IChatManager.sendPendingAccount(this.owner, account);
	        return ;
	      }
	  }
  }
}
