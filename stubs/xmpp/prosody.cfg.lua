-- Stand-in for the maker's chat server (im.chat.example): Debian's prosody, run by start.sh.
-- start.sh sets ISMS_XMPP_DATA (a folder the run makes) and ISMS_XMPP_PORT (a loopback port).
run_as_root = true
pidfile = ENV_ISMS_XMPP_DATA .. "/prosody.pid"
data_path = ENV_ISMS_XMPP_DATA
certificates = ENV_ISMS_XMPP_DATA .. "/certs"
plugin_paths = { ENV_ISMS_XMPP_MODULES }
log = { { levels = { min = "info" }, to = "file", filename = ENV_ISMS_XMPP_DATA .. "/prosody.log" } }

interfaces = { "127.0.0.1" }
c2s_ports = { tonumber(ENV_ISMS_XMPP_PORT) }
c2s_interfaces = { "127.0.0.1" }
s2s_ports = { }
http_ports = { }
https_ports = { }
component_ports = { }

-- The app signs in with SASL PLAIN over a plain socket.
c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"

modules_enabled = {
	"roster"; "saslauth"; "disco"; "ping"; "posix";
	"offline"; -- a message to a bare JID before the peer's first presence is kept, not bounced
	"conflict_notext";
}
modules_disabled = { "s2s"; "tls"; "admin_socket" }

VirtualHost "im.chat.example"
