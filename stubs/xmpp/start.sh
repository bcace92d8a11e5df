#!/bin/bash
# Stand-in for the maker's chat server: starts Debian's prosody (im.chat.example) on a loopback
# port and registers the accounts given.
# usage: start.sh DATA_DIR PORT [account:password ...]   (prints the pid once the port answers)
set -e
here=$(cd "$(dirname "$0")" && pwd)
data=$1; port=$2; shift 2
mkdir -p "$data/certs"
export ISMS_XMPP_DATA="$data" ISMS_XMPP_PORT="$port" ISMS_XMPP_MODULES="$here"
for a in "$@"; do
	prosodyctl --config "$here/prosody.cfg.lua" register "${a%%:*}" im.chat.example "${a#*:}" >/dev/null 2>&1
done
prosody --config "$here/prosody.cfg.lua" >"$data/stdout.log" 2>&1 &
pid=$!
i=0
while ! (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; do
	i=$((i+1)); [ $i -gt 100 ] && { cat "$data/stdout.log" "$data/prosody.log" >&2; kill $pid; exit 1; }
	sleep 0.1
done
echo $pid
