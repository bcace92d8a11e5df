package cn.m15.isms.activity;

import android.graphics.Bitmap;

/**
 * Touches a view, so it must be posted to the UI thread.
 */
final class BitmapSetRunnable implements Runnable {
	private TitlePhotoLoader holder;
	private final Bitmap bitmap;

	BitmapSetRunnable(TitlePhotoLoader holder, Bitmap bitmap) {
		this.holder = holder;
		this.bitmap = bitmap;
	}

	public final void run() {
		holder.title.photoBadge.setImageBitmap(bitmap);
	}
}
