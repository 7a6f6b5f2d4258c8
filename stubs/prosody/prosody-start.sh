#!/bin/bash
# Starts the chat server (prosody, daemonized) from prosody.cfg.lua with its data, pid file and
# logs in $PROSODY_DIR (default /tmp/gso-prosody); waits until 127.0.0.1:5222 accepts.
D=${PROSODY_DIR:-/tmp/gso-prosody}
mkdir -p "$D/data" "$D/certs"
if [ -s "$D/prosody.pid" ] && kill -0 "$(cat "$D/prosody.pid")" 2>/dev/null; then
  echo "prosody already running, pid $(cat "$D/prosody.pid")"; exit 0; fi
if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
  echo "port 5222 is held by another server: stop it first"; exit 1; fi
sed "s|@DIR@|$D|g" "$(dirname "$0")/prosody.cfg.lua" > "$D/prosody.cfg.lua"
prosody --config "$D/prosody.cfg.lua" -D || exit 1
for i in $(seq 1 100); do
  if [ -s "$D/prosody.pid" ] && (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
    echo "prosody up, pid $(cat "$D/prosody.pid")"; exit 0; fi
  sleep 0.1
done
echo "prosody did not come up"; cat "$D/prosody.err" 2>/dev/null; exit 1
