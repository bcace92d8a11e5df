/*
 * Fetches each store icon in turn on a background thread and stores the bitmap in the activity's
 * iconMap, keyed by its URL. It then sends code 19 to the activity's handler so PlusStoreHandler
 * redraws the list with the icons.
 */
package cn.m15.isms.activity;

import android.graphics.Bitmap;
import android.os.Message;

import java.util.ArrayList;

final class PlusStoreIconLoader implements Runnable {
    private PlusStoreListActivity activity;
    private final ArrayList iconUrls;

    PlusStoreIconLoader(PlusStoreListActivity activity, ArrayList iconUrls) {
        this.activity = activity;
        this.iconUrls = iconUrls;
    }

    @Override
    public final void run() {
        // The size is read once, so URLs appended to the list during the run are not fetched by
        // this run.
        int size = this.iconUrls.size();
        for (int i = 0; i < size; i++) {
            Bitmap bitmap = PlusStoreListActivity.downloadBitmap((String) this.iconUrls.get(i));
            this.activity.iconMap.put((String) this.iconUrls.get(i), bitmap);
        }
        Message message = new Message();
        message.what = 19;
        this.activity.handler.sendMessage(message);
    }
}
