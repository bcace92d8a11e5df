package cn.m15.isms.activity;

import android.widget.QuickContactBadge;

/**
 * Binds the sender's photo on the pop-up. Both calls take the contact's photo id and load it
 * through ContactPhotoCache, which shows the default photo for id 0.
 */
final class IChatPhotoLoader {
	private final ContactPhotoCache loader;

	IChatPhotoLoader(PopActivity activity) {
		loader = new ContactPhotoCache(activity);
	}

	final void loadPhoto(QuickContactBadge badge, long photoId) {
		loader.loadPhoto(badge, photoId);
	}

	final void loadAvatar(QuickContactBadge badge, long photoId) {
		loader.loadPhoto(badge, photoId);
	}
}
