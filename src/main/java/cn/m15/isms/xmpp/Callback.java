/*
 * Declares one hook, with no arguments and no result, for signalling that some work has completed.
 */
package cn.m15.isms.xmpp;

public interface Callback {
    public void onComplete();
}
