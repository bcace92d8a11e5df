/*
 * Receives messages from PlusStoreImageLoader and PlusStoreDetailRefreshTask and puts their
 * results into the activity's views on this handler's thread.
 */
package cn.m15.isms.activity;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

/**
 * Message 19 means the store images have been fetched. Any other message refreshes the download
 * progress.
 */
final class PlusStoreDetailHandler extends Handler {

	private PlusStoreDetailActivity activity;
	PlusStoreDetailHandler(PlusStoreDetailActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 19:
				// A null entry leaves that view with its current image; the cast assumes images
				// holds Bitmap values.
				Bitmap iconBitmap = (Bitmap) activity.images.get(activity.iconUrl);
				if (iconBitmap != null) {
					activity.iconView.setImageBitmap(iconBitmap);
				}
				Bitmap previewLeftBitmap = (Bitmap) activity.images.get(activity.previewLeftUrl);
				if (previewLeftBitmap != null) {
					activity.previewLeftView.setImageBitmap(previewLeftBitmap);
				}
				Bitmap previewRightBitmap = (Bitmap) activity.images.get(activity.previewRightUrl);
				if (previewRightBitmap != null) {
					activity.previewRightView.setImageBitmap(previewRightBitmap);
				}
				break;
			default:
				// Messages with any other what value land here, including the 0 sent by the
				// refresh timer.
				PlusStoreDetailActivity.refreshProgress(activity);
				break;
		}
		super.handleMessage(msg);
	}
}
