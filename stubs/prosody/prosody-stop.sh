#!/bin/bash
# Stops the prosody that prosody-start.sh started with the same $PROSODY_DIR.
D=${PROSODY_DIR:-/tmp/gso-prosody}
[ -s "$D/prosody.pid" ] || { echo "prosody not running"; exit 0; }
PID=$(cat "$D/prosody.pid")
kill -TERM "$PID" 2>/dev/null
for i in $(seq 1 50); do kill -0 "$PID" 2>/dev/null || { echo "prosody stopped"; exit 0; }; sleep 0.1; done
echo "prosody $PID still running"; exit 1
