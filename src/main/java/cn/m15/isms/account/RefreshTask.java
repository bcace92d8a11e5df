/*
 * Runnable that holds a context, handler and text and passes them to NetworkUtils.register when
 * run, so the call can run off the caller's thread.
 */
package cn.m15.isms.account;

import android.content.Context;
import android.os.Handler;

final class RefreshTask
        implements Runnable {
    private final Context context;
    private final Handler handler;
    private final String text;

    RefreshTask(Context context, Handler handler, String text) {
        this.context = context;
        this.handler = handler;
        this.text = text;
    }

    @Override
    public final void run() {
        NetworkUtils.register(this.context, this.handler, this.text);
    }
}
