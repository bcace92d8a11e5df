package cn.m15.isms.xmpp;

/**
 * A chat message waiting for its receipt: the address, the body (kept in packetId) and when it
 * was sent.
 */
final class PendingRequest {
    String jid;
    String packetId;
    long sentTime;
}
