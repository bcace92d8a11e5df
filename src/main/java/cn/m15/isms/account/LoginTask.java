/*
 * Runnable that runs a login off the UI thread by passing its context, handler and JSON body to
 * NetworkUtils.login, which reports back through the handler.
 */
package cn.m15.isms.account;

import android.content.Context;
import android.os.Handler;

final class LoginTask
        implements Runnable {
    private final Context context;
    private final Handler handler;
    private final String text;

    LoginTask(Context context, Handler handler, String text) {
        this.context = context;
        this.handler = handler;
        this.text = text;
    }

    @Override
    public final void run() {
        NetworkUtils.login(this.context, this.handler, this.text);
    }
}
