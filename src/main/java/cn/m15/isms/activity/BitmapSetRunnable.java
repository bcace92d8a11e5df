/*
 * Runnable that sets one bitmap on the loader's title photo badge, so the view update runs
 * wherever the runnable is posted.
 */
package cn.m15.isms.activity;

import android.graphics.Bitmap;

final class BitmapSetRunnable implements Runnable {
	private TitlePhotoLoader loader;
	private final Bitmap bitmap;

	BitmapSetRunnable(TitlePhotoLoader loader, Bitmap bitmap) {
		this.loader = loader;
		this.bitmap = bitmap;
	}

	public final void run() {
		loader.title.photoBadge.setImageBitmap(bitmap);
	}
}
