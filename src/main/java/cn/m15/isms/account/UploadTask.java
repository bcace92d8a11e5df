/*
 * Runnable that keeps a context and text so its run method can pass them to NetworkUtils.upload;
 * no handler is involved.
 */
package cn.m15.isms.account;

import android.content.Context;

final class UploadTask
        implements Runnable {
    private final Context context;
    private final String text;

    UploadTask(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    @Override
    public final void run() {
        NetworkUtils.upload(this.context, this.text);
    }
}
