/*
 * Thread that runs VerificationPoller.waitForVerification with the binder's registerHandler and
 * phone, both read from the binder when run executes.
 */
package cn.m15.isms.account;

final class RequestThread extends Thread
{
  private PhoneBinder owner;
  private final String text;

  RequestThread(PhoneBinder binder, String text)
  {
    this.owner = binder;
    this.text = text;
  }

  @Override
  public final void run()
  {
    VerificationPoller.waitForVerification(this.owner.registerHandler, this.owner.phone, this.text);
  }
}
