package cn.m15.isms.account;

final class SendThread
        extends Thread {
    private PhoneBinder owner;
    private final String phone;
    private final String text;

    SendThread(PhoneBinder paramPhoneBinder, String paramString1, String paramString2) {
        this.owner = paramPhoneBinder;
        this.phone = paramString1;
        this.text = paramString2;
    }

    @Override
    public final void run() {
        VerificationPoller.waitForVerification(this.owner.sendHandler, this.phone, this.text);
    }
}
