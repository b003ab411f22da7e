#!/usr/bin/env bash
# Starts the CouchDB stand-in (server.js) in the background on 127.0.0.1:5984 and waits until it
# answers; installs its packages first when they are missing. Log and pid go to ${TMPDIR:-/tmp}.
set -euo pipefail
cd "$(dirname "$0")"
url=http://127.0.0.1:5984/
if curl -sf "$url" >/dev/null; then exit 0; fi
[ -d node_modules ] || npm ci --no-audit --no-fund
log="${TMPDIR:-/tmp}/couchdb-stand-in.log"
nohup node server.js >"$log" 2>&1 &
echo $! >"${TMPDIR:-/tmp}/couchdb-stand-in.pid"
for _ in $(seq 60); do
  curl -sf "$url" >/dev/null && exit 0
  kill -0 $! 2>/dev/null || break
  sleep 0.5
done
echo "CouchDB stand-in did not start, see $log" >&2
exit 1
