/*
 * A posted Runnable that makes its list item refresh its contact views on the thread that runs it.
 */
package cn.m15.isms.activity;

final class ConversationItemRefresher implements Runnable {
	private ConversationListItem listItem;

	ConversationItemRefresher(ConversationListItem listItem) {
		this.listItem = listItem;
	}

	public final void run() {
		listItem.refreshContactViews();
	}
}
