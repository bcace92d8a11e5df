package cn.m15.isms.xmpp;

import java.util.TimerTask;

final class TimestampTask extends TimerTask {
    private MessageResender owner;

    TimestampTask(MessageResender resender) {
        this.owner = resender;
    }

    public final void run() {
        // The same timestamp is stored and passed to checkTimeouts, so the field and the check agree.
        this.owner.startTime = System.currentTimeMillis();
        MessageResender.checkTimeouts(this.owner, this.owner.startTime);
    }
}
