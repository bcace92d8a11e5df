package cn.m15.isms.xmpp;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;

public final class IChatConnection extends XMPPConnection {
    public IChatConnection(ConnectionConfiguration config) {
        super(config);
    }

    @Override
    public final boolean isConnected() {
        // Also requires an open, connected socket with neither stream shut down, so a half-closed
        // socket reads as disconnected.
        if (!super.isConnected()) return false;
        if (!(this.socket != null && !this.socket.isClosed() && this.socket.isConnected() && !this.socket.isInputShutdown() && !this.socket.isOutputShutdown())) 
            return false;
        return true;
    }
}
