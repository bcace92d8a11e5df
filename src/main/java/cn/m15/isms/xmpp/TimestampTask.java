package cn.m15.isms.xmpp;

import java.util.TimerTask;

final class TimestampTask extends TimerTask {
    private MessageResender owner;

    TimestampTask(MessageResender resender) {
        this.owner = resender;
    }

    public final void run() {
        // The same timestamp is stored and passed to resend, so the field and the resend agree.
        this.owner.startTime = System.currentTimeMillis();
        this.owner.resend(this.owner.startTime);
    }
}
