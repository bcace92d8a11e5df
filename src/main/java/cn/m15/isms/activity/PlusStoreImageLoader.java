/*
 * Fetches the icon and the two preview bitmaps in turn and stores each in the activity's images
 * map under its URL, then sends message 19 so the handler can show them.
 */
package cn.m15.isms.activity;

import android.graphics.Bitmap;
import android.os.Message;

final class PlusStoreImageLoader implements Runnable {

	private PlusStoreDetailActivity activity;
	PlusStoreImageLoader(PlusStoreDetailActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		Bitmap iconBitmap = PlusStoreDetailActivity.loadBitmap(activity.iconUrl);
		activity.images.put(activity.iconUrl, iconBitmap);
		Bitmap previewLeftBitmap = PlusStoreDetailActivity.loadBitmap(activity.previewLeftUrl);
		activity.images.put(activity.previewLeftUrl, previewLeftBitmap);
		Bitmap previewRightBitmap = PlusStoreDetailActivity.loadBitmap(activity.previewRightUrl);
		activity.images.put(activity.previewRightUrl, previewRightBitmap);
		// The message is sent only after all three puts, so the handler reads a filled map.
		Message message = new Message();
		message.what = 19;
		activity.progressHandler.sendMessage(message);
	}
}
