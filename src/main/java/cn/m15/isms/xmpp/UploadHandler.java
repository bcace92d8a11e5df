package cn.m15.isms.xmpp;

import android.os.Handler;
import android.os.Message;

/**
 * Message 20 (PhoneNumberLoader built the phone book text): sends it to the bot.
 */
final class UploadHandler extends Handler {
    private IChatManager owner;

    UploadHandler(IChatManager manager) {
        this.owner = manager;
    }

    public final void handleMessage(Message msg) {
        if (msg.what == 20) {
            this.owner.sendBotCommand(this.owner.phoneBookCommand);
        }
    }
}
