/*
 * Timer task that only sends message code 19 to the store activity's handler. PlusStoreHandler
 * then redraws the list and refreshes download state on the handler's thread instead of the timer
 * thread.
 */
package cn.m15.isms.activity;

import android.os.Message;

import java.util.TimerTask;

final class PlusStoreListRefreshTask extends TimerTask {
    private PlusStoreListActivity activity;

    PlusStoreListRefreshTask(PlusStoreListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Message message = new Message();
        message.what = 19;
        this.activity.handler.sendMessage(message);
    }
}
