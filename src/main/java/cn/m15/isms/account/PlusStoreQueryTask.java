/*
 * Runnable that captures a context, handler and text at construction so its run method can pass
 * them unchanged to NetworkUtils.queryPlusStore on whatever thread runs it.
 */
package cn.m15.isms.account;

import android.content.Context;
import android.os.Handler;

final class PlusStoreQueryTask
        implements Runnable {
    private final Context context;
    private final Handler handler;
    private final String text;

    PlusStoreQueryTask(Context context, Handler handler, String text) {
        this.context = context;
        this.handler = handler;
        this.text = text;
    }

    @Override
    public final void run() {
        NetworkUtils.queryPlusStore(this.context, this.handler, this.text);
    }
}
