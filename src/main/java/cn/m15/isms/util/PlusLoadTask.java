/*
 * Background load started by PlusManager.init. It refreshes the plus-type list, then copies
 * my_user_id from the first settings row into PlusManager.myUserId and sets userIdLoaded. It
 * relies on PlusManager.instance being set, which init does before starting the thread.
 */
package cn.m15.isms.util;

import android.database.Cursor;

import cn.m15.isms.provider.ProviderHelper;
import cn.m15.isms.provider.SettingsContract;

final class PlusLoadTask implements Runnable {
    @Override
    public final void run() {
        PlusManager.getInstance().reload();

        Cursor cursor = ProviderHelper.query(PlusManager.getInstance().context,
                PlusManager.getInstance().context.getContentResolver(), SettingsContract.CONTENT_URI,
                new String[] { "my_user_id" }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                // With no row or a null cursor, myUserId keeps "0" and userIdLoaded stays false.
                PlusManager.myUserId = cursor.getString(0);
                PlusManager.userIdLoaded = true;
            }
            cursor.close();
        }
    }
}
