/*
 * Thread that runs VerificationPoller.waitForVerification with the binder's bindHandler; unlike
 * RequestThread, it takes the phone at construction instead of reading it from the binder.
 */
package cn.m15.isms.account;

final class SendThread
        extends Thread {
    private PhoneBinder owner;
    private final String phone;
    private final String text;

    SendThread(PhoneBinder binder, String phone, String text) {
        this.owner = binder;
        this.phone = phone;
        this.text = text;
    }

    @Override
    public final void run() {
        VerificationPoller.waitForVerification(this.owner.bindHandler, this.phone, this.text);
    }
}
