/*
 * Runnable that sends the reply text to the popup message's address through PopSender, passing
 * along the message's plus type and thread id.
 */
package cn.m15.isms.activity;

import cn.m15.isms.transaction.PopSender;

final class PopReplyTask implements Runnable {
    private final String body;
    private final PopItem message;
    private PopActivity activity;

    PopReplyTask(PopActivity activity, PopItem item, String text) {
        this.activity = activity;
        message = item;
        body = text;
    }

    public final void run() {
        PopSender.popReplayMessage(message.address, body,
                message.plusType, message.threadId);
    }
}
