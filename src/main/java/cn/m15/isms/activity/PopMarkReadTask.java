/*
 * Marks one popup message as read, refreshes all message notifications, then asks the activity to
 * mark the whole thread as read.
 */
package cn.m15.isms.activity;

import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.transaction.MessagingNotification;

final class PopMarkReadTask implements Runnable {
	private final PopItem message;
	private PopActivity activity;
	PopMarkReadTask(PopActivity activity, PopItem item) {
		this.activity = activity;
		message = item;
	}

	public final void run() {
		// The read=0 condition leaves rows that are already read untouched, so running this again
		// changes nothing.
		activity.contentResolver.update(
				MessageContract.CONTENT_URI, PopActivity.readValues,
				"_id=? and read=0", new String[] {
					Long.toString(message.messageId)
				});
		MessagingNotification
				.blockingUpdateAllNotifications(activity
						.getApplicationContext());
		activity.markThreadRead(message.threadId);
	}
}
