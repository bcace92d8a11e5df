/*
 * Runnable that holds a context, handler and text so its run method can pass them to
 * NetworkUtils.request on the thread that runs it.
 */
package cn.m15.isms.account;

import android.content.Context;
import android.os.Handler;

final class RequestTask
        implements Runnable {
    private final Context context;
    private final Handler handler;
    private final String text;

    RequestTask(Context context, Handler handler, String text) {
        this.context = context;
        this.handler = handler;
        this.text = text;
    }

    @Override
    public final void run() {
        NetworkUtils.request(this.context, this.handler, this.text);
    }
}
