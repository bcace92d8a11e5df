package cn.m15.isms.xmpp;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import javax.net.SocketFactory;

public final class IChatConnection extends XMPPConnection {
    public IChatConnection(ConnectionConfiguration config) {
        super(config);
        // XMPPConnection's own socket field is package-private: the socket is recorded as the
        // configuration's factory makes it.
        config.setSocketFactory(new SocketFactory() {
            public Socket createSocket() {
                return socket = new Socket();
            }
            public Socket createSocket(String host, int port) throws IOException {
                return socket = new Socket(host, port);
            }
            public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
                return socket = new Socket(host, port, local, localPort);
            }
            public Socket createSocket(InetAddress host, int port) throws IOException {
                return socket = new Socket(host, port);
            }
            public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
                return socket = new Socket(host, port, local, localPort);
            }
        });
    }

    private Socket socket;
    private RosterStore rosterStorage;
    private boolean connecting;

    /**
     * Smack's connect() signs an earlier session in again by itself, with that session's account;
     * the login loop then signs in too, which Smack refuses ("Already logged in"), so no re-login
     * would ever succeed. Here connect() only connects and the loop's login() signs in.
     */
    @Override
    public void connect() throws XMPPException {
        this.connecting = true;
        try {
            super.connect();
        } finally {
            this.connecting = false;
        }
    }

    @Override
    public synchronized void login(String username, String password, String resource) throws XMPPException {
        if (!this.connecting) {
            super.login(username, password, resource);
        }
    }

    /**
     * Keeps the roster store; stock Smack does not version rosters, so it has no effect on the
     * protocol.
     */
    public final void setRosterStorage(RosterStore store) {
        this.rosterStorage = store;
    }

    /**
     * Closes the session at once, sending unavailable presence, without the listeners' close
     * notice.
     */
    public final void shutdownIChat() {
        shutdown(new Presence(Presence.Type.unavailable));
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
