#!/usr/bin/env bash
# Stops the Parse Server started by start.sh and its Postgres cluster.
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PGDATA="${PGDATA_DIR:-/tmp/friendsfirst-pg}"
PIDFILE="$DIR/parse-server.pid"
if [ -f "$PIDFILE" ]; then
  PID="$(cat "$PIDFILE")"
  if grep -q index.js "/proc/$PID/cmdline" 2>/dev/null; then
    kill "$PID"
    for _ in $(seq 20); do kill -0 "$PID" 2>/dev/null || break; sleep 0.5; done
    kill -0 "$PID" 2>/dev/null && kill -9 "$PID"
  fi
  rm -f "$PIDFILE"
fi
if [ -f "$PGDATA/PG_VERSION" ] && runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl status -D "$PGDATA" >/dev/null 2>&1; then
  runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl stop -w -m fast -D "$PGDATA" >/dev/null
fi
echo "stopped"
