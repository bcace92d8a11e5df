package cn.m15.isms.account;

import android.content.Context;

final class CacheTask
        implements Runnable {
    private final Context context;
    private final String text;

    CacheTask(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    @Override
    public final void run() {
        NetworkUtils.upload(this.context, this.text);
    }
}
