#!/usr/bin/env bash
# Stand-in for the hosted Parse backend and Google web APIs: starts or stops a throwaway
# PostgreSQL cluster and the local parse-server (stubs/parse-server) on loopback ports.
#
#   stubs/backend.sh start    start both (fresh data), wait until they answer, print the base URL
#   stubs/backend.sh stop     stop both and remove the throwaway data
#   stubs/backend.sh status   print the base URL if running, else fail
#   stubs/backend.sh run CMD  start both, run CMD, stop both; exits as CMD does
#
# Environment: BACKEND_PORT (1337), BACKEND_PG_PORT (55432), BACKEND_DIR (/tmp/parse-backend-PORT),
# BACKEND_PUBLIC_URL (http://127.0.0.1:PORT, the host in file URLs), PARSE_MASTER_KEY.
# Needs Debian's postgresql (initdb/pg_ctl run as user postgres when run as root), node and npm.
set -euo pipefail

HERE=$(cd "$(dirname "$0")" && pwd)
PORT=${BACKEND_PORT:-1337}
PG_PORT=${BACKEND_PG_PORT:-55432}
DIR=${BACKEND_DIR:-/tmp/parse-backend-$PORT}
HOST=127.0.0.1
BASE="http://$HOST:$PORT"
if [ -z "${PG_BIN:-}" ]; then
    PG_BIN=/usr/lib/postgresql/15/bin
    [ -x "$PG_BIN/initdb" ] || PG_BIN=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)
fi

case "$DIR" in
    /|"") echo "backend.sh: refusing BACKEND_DIR '$DIR'" >&2; exit 2 ;;
esac

as_pg() {
    if [ "$(id -u)" = 0 ]; then
        runuser -u postgres -- "$@"
    else
        "$@"
    fi
}

answers() {
    node -e "fetch(process.argv[1]).then(r => process.exit(r.ok ? 0 : 1), () => process.exit(1))" "$BASE/1/health"
}

node_alive() {
    [ -f "$DIR/node.pid" ] && kill -0 "$(cat "$DIR/node.pid")" 2>/dev/null
}

stop() {
    if node_alive; then
        local pid
        pid=$(cat "$DIR/node.pid")
        kill "$pid" 2>/dev/null || true
        for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
        kill -9 "$pid" 2>/dev/null || true
    fi
    if [ -f "$DIR/pgdata/postmaster.pid" ]; then
        as_pg "$PG_BIN/pg_ctl" -D "$DIR/pgdata" -m fast -w stop >/dev/null 2>&1 || true
    fi
    rm -rf "$DIR"
}

start() {
    if node_alive && answers; then
        echo "$BASE"
        return 0
    fi
    stop
    if [ ! -x "$PG_BIN/initdb" ]; then
        echo "backend.sh: PostgreSQL server not found (apt-get install -y postgresql)" >&2
        exit 1
    fi
    if [ ! -d "$HERE/parse-server/node_modules" ]; then
        (cd "$HERE/parse-server" && npm ci --no-audit --no-fund >&2)
    fi

    mkdir -p "$DIR/pgdata" "$DIR/pgrun"
    chmod 755 "$DIR"
    if [ "$(id -u)" = 0 ]; then
        chown postgres:postgres "$DIR/pgdata" "$DIR/pgrun"
    fi
    as_pg "$PG_BIN/initdb" -D "$DIR/pgdata" -U postgres -A trust -E UTF8 --no-locale >"$DIR/initdb.log" 2>&1 ||
        { cat "$DIR/initdb.log" >&2; exit 1; }
    as_pg "$PG_BIN/pg_ctl" -D "$DIR/pgdata" -l "$DIR/pgrun/postgres.log" -w -t 60 \
        -o "-p $PG_PORT -k $DIR/pgrun -c listen_addresses=$HOST" start >/dev/null ||
        { cat "$DIR/pgrun/postgres.log" >&2; stop; exit 1; }
    as_pg "$PG_BIN/createdb" -h "$HOST" -p "$PG_PORT" -U postgres parse

    (cd "$DIR" && exec env DATABASE_URI="postgres://postgres@$HOST:$PG_PORT/parse" BACKEND_DIR="$DIR" \
        BACKEND_PORT="$PORT" BACKEND_HOST="$HOST" node "$HERE/parse-server/index.js") \
        >"$DIR/node.log" 2>&1 </dev/null &
    echo $! >"$DIR/node.pid"

    for _ in $(seq 300); do
        if answers; then
            echo "$BASE"
            return 0
        fi
        if ! node_alive; then
            break
        fi
        sleep 0.3
    done
    echo "backend.sh: parse-server did not come up; its log:" >&2
    cat "$DIR/node.log" >&2 || true
    stop
    exit 1
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    status) node_alive && answers && echo "$BASE" ;;
    run) shift; start >/dev/null; trap stop EXIT; "$@" ;;
    *) echo "usage: $0 start|stop|status|run COMMAND..." >&2; exit 2 ;;
esac
