/*
 * Android Handler that a WorkingMessage creates for itself; it passes every incoming message
 * straight to the base Handler implementation.
 */
package cn.obvira.data;

import android.os.Handler;
import android.os.Message;

final class ComposeHandler extends Handler {
    private WorkingMessage message;

    ComposeHandler(WorkingMessage message) {
        this.message = message;
    }

    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);
    }
}
