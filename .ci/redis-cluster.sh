#!/usr/bin/env bash
# One-node Redis cluster for tests: a second redis-server with cluster-enabled on 127.0.0.1:7001
# holding all 16384 slots (the machine's own Redis on 6379 is left alone).
# Usage: .ci/redis-cluster.sh start|stop   (files under $REDIS_CLUSTER_CI_DIR, default /tmp/ci-redis-cluster)
set -euo pipefail
PORT=7001
DIR="${REDIS_CLUSTER_CI_DIR:-/tmp/ci-redis-cluster}"
PIDFILE="$DIR/redis.pid"

running() { [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; }
cli() { redis-cli -h 127.0.0.1 -p "$PORT" "$@"; }

start() {
  if running; then echo "redis cluster already running (pid $(cat "$PIDFILE"))"; return 0; fi
  rm -rf "$DIR"; mkdir -p "$DIR"
  redis-server --bind 127.0.0.1 --port "$PORT" --cluster-enabled yes --cluster-announce-ip 127.0.0.1 --cluster-config-file "$DIR/nodes.conf" \
    --dir "$DIR" --appendonly no --save "" --protected-mode no --daemonize yes \
    --pidfile "$PIDFILE" --logfile "$DIR/redis.log"
  for _ in $(seq 1 50); do cli ping >/dev/null 2>&1 && break; sleep 0.2; done
  cli cluster addslotsrange 0 16383 >/dev/null
  for _ in $(seq 1 100); do
    if cli cluster info | grep -q "cluster_state:ok"; then
      echo "redis cluster started on 127.0.0.1:$PORT (pid $(cat "$PIDFILE"), dir $DIR)"; return 0
    fi
    sleep 0.2
  done
  echo "redis cluster did not reach cluster_state:ok; see $DIR/redis.log" >&2
  return 1
}

stop() {
  if ! running; then echo "redis cluster not running"; return 0; fi
  local pid; pid=$(cat "$PIDFILE")
  kill "$pid"
  for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
  kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
  rm -f "$PIDFILE"
  echo "redis cluster stopped"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
