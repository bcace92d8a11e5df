package cn.m15.isms.account;

import android.content.Context;
import android.os.Handler;

/**
 * Starts the update check (sys_checkversion); the answer goes to the handler.
 */
public final class UpdateClient {
    private UpdateClient() {
    }

    public static void requestUpdate(Context context, Handler handler) {
        new Thread(new CheckVersionTask(context, handler)).start();
    }
}
