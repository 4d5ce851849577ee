#!/usr/bin/env bash
# Starts the local Postgres/PostGIS cluster and Parse Server (idempotent); stop with stop.sh.
set -e
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PGBIN=/usr/lib/postgresql/15/bin
PGDATA="${PGDATA_DIR:-/tmp/friendsfirst-pg}"
PG_PORT="${PG_PORT:-5433}"
export PARSE_PORT="${PARSE_PORT:-1337}"
export DATABASE_URI="${DATABASE_URI:-postgres://postgres@127.0.0.1:$PG_PORT/friendsfirst}"
PG() { runuser -u postgres -- "$PGBIN/$@"; }
health() { node -e "require('http').get('http://127.0.0.1:$PARSE_PORT/parse/health',r=>process.exit(r.statusCode==200?0:1)).on('error',()=>process.exit(1))"; }

if [ ! -x "$PGBIN/initdb" ] || [ ! -f /usr/share/postgresql/15/extension/postgis.control ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql-15 postgresql-15-postgis-3
fi
if [ ! -f "$PGDATA/PG_VERSION" ]; then
  PG initdb -D "$PGDATA" -U postgres --auth=trust -E UTF8 --no-locale >/dev/null
  printf "port = %s\nlisten_addresses = '127.0.0.1'\nunix_socket_directories = '/tmp'\n" "$PG_PORT" >> "$PGDATA/postgresql.conf"
fi
if ! PG pg_ctl status -D "$PGDATA" >/dev/null 2>&1; then
  PG pg_ctl start -w -t 60 -D "$PGDATA" -l "$PGDATA/server.log" >/dev/null
fi
PSQL=(psql -h /tmp -p "$PG_PORT" -U postgres -v ON_ERROR_STOP=1 -qtA)
if [ -z "$("${PSQL[@]}" -d postgres -c "SELECT 1 FROM pg_database WHERE datname='friendsfirst'")" ]; then
  "${PSQL[@]}" -d postgres -c 'CREATE DATABASE friendsfirst'
fi
"${PSQL[@]}" -d friendsfirst -c 'SET client_min_messages = warning; CREATE EXTENSION IF NOT EXISTS postgis'

if health; then echo "parse-server already up on port $PARSE_PORT"; exit 0; fi
[ -d "$DIR/node_modules" ] || (cd "$DIR" && npm ci --no-audit --no-fund)
cd "$DIR"
nohup node index.js >> parse-server.log 2>&1 &
echo $! > parse-server.pid
for _ in $(seq 60); do
  if health; then echo "parse-server up: http://127.0.0.1:$PARSE_PORT/parse"; exit 0; fi
  kill -0 "$(cat parse-server.pid)" 2>/dev/null || break
  sleep 1
done
echo "parse-server did not start; log:" >&2
tail -n 50 parse-server.log >&2
exit 1
