/*
 * Timer task that posts an empty message 0 to the progress handler, so each tick refreshes the
 * download progress on the handler's thread.
 */
package cn.m15.isms.activity;

import java.util.TimerTask;

final class PlusStoreDetailRefreshTask extends TimerTask {

	private PlusStoreDetailActivity activity;
	PlusStoreDetailRefreshTask(PlusStoreDetailActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.progressHandler.sendEmptyMessage(0);
	}
}
