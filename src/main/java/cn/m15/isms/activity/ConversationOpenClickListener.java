/*
 * Opens ComposeMessageActivity for a search hit, passing the thread id, the search term to
 * highlight and the message id to select as intent extras.
 */
package cn.m15.isms.activity;

import android.content.Intent;
import android.view.View;

final class ConversationOpenClickListener implements View.OnClickListener {
	private ConversationSearchAdapter adapter;
	private final long threadId;
	private final String highlight;
	/**
	 * Id of the matching message, sent as select_id.
	 */
	private final long selectId;

	ConversationOpenClickListener(ConversationSearchAdapter adapter, long threadId,
			String highlight, long selectId) {
		this.adapter = adapter;
		this.threadId = threadId;
		this.highlight = highlight;
		this.selectId = selectId;
	}

	public void onClick(View v) {
		Intent intent = new Intent(adapter.owner.activity,
				ComposeMessageActivity.class);
		intent.putExtra("thread_Id", threadId);
		intent.putExtra("highlight", highlight);
		intent.putExtra("select_id", selectId);
		adapter.owner.activity.startActivity(intent);
	}
}
