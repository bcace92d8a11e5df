package cn.m15.isms.activity;

import cn.m15.isms.transaction.PopSender;

/**
 * Replies to one popup message through PopSender. All values are fixed at construction.
 */
final class PopReplayTask implements Runnable {
    private final String password;
    private final PopItem message;
    private PopActivity activity;

    PopReplayTask(PopActivity activity, PopItem item, String pwd) {
        this.activity = activity;
        message = item;
        password = pwd;
    }

    public final void run() {
        PopSender.popReplayMessage(message.address, password,
                message.plusType, message.threadId);
    }
}
