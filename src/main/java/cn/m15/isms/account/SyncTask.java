package cn.m15.isms.account;

import android.content.Context;
import android.os.Handler;

final class SyncTask
        implements Runnable {
    private final Context context;
    private final Handler handler;
    private final String text;

    SyncTask(Context context, Handler handler, String text) {
        this.context = context;
        this.handler = handler;
        this.text = text;
    }

    @Override
    public final void run() {
        NetworkUtils.syncAsync(this.context, this.handler, this.text);
    }
}
