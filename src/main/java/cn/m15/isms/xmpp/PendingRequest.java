package cn.m15.isms.xmpp;

/**
 * A chat message waiting for its receipt: the address, the body and when it was sent.
 */
final class PendingRequest {
    String jid;
    String body;
    long sentTime;
}
