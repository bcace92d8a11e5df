package cn.m15.isms.activity;

import android.content.DialogInterface;

/**
 * Confirm button for deleting a popup message. The count and position are fixed when
 * the dialog is built.
 */
final class PopConfirmListener implements DialogInterface.OnClickListener {
	private PopActivity activity;
    private final PopItem message;
    private final int position;
    private final int messageCount;

	PopConfirmListener(PopActivity activity, PopItem message, int count,
			int index) {
		this.activity = activity;
		this.message = message;
		messageCount = count;
		position = index;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// Messages with plusType 3 also send a read broadcast before being marked read.
		if (message.plusType == 3) {
			activity.sendReadBroadcast(message);
		}
		activity.markRead(message);
		activity.deleteMessage(message);
		// When only one message was pending, the popup closes instead of removing the item.
		if (messageCount > 1)
			activity.removeMessageAt(position);
		else
			activity.finish();
	}
}
