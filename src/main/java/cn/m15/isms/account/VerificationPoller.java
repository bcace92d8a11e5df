package cn.m15.isms.account;

import android.os.Handler;
import android.os.Message;

/**
 * The self-sent verification SMS. While checking, the service compares each new incoming SMS with
 * phoneNumber and verifyBody and sets verified; waitForVerification waits for that and reports
 * message 999 with "validity". pendingMobile/pendingCode let the sent-result handler recognise
 * (and drop) the outgoing copy.
 */
public final class VerificationPoller {
    public static volatile boolean checking;
    public static volatile boolean verified;
    public static volatile long messageId;
    public static volatile String phoneNumber;
    public static volatile String verifyBody;
    public static volatile String pendingMobile;
    public static volatile String pendingCode;
    /** How long to wait for the SMS, in seconds. */
    static int timeoutSeconds = 90;

    private VerificationPoller() {
    }

    public static void waitForVerification(Handler handler, String phone, String smsText) {
        pendingMobile = phone;
        pendingCode = smsText;
        phoneNumber = phone;
        verifyBody = smsText;
        verified = false;
        messageId = -1;
        checking = true;
        for (int i = 0; i < timeoutSeconds * 2 && !verified; i++) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                break;
            }
        }
        boolean valid = verified;
        checking = false;
        Message msg = new Message();
        msg.what = 999;
        msg.getData().putBoolean("validity", valid);
        handler.sendMessage(msg);
    }
}
