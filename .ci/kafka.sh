#!/usr/bin/env bash
# One-node Kafka broker for tests: org.apache.kafka:kafka_2.13 (at the kafka-clients version) in
# KRaft combined mode, broker on 127.0.0.1:9092, controller on 127.0.0.1:9093.
# Usage: .ci/kafka.sh start|stop   (data and log under $KAFKA_CI_DIR, default /tmp/ci-kafka)
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
LIB="$HERE/kafka/target/lib"
DIR="${KAFKA_CI_DIR:-/tmp/ci-kafka}"
PIDFILE="$DIR/kafka.pid"

running() { [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; }

start() {
  if running; then echo "kafka already running (pid $(cat "$PIDFILE"))"; return 0; fi
  if [ ! -f "$LIB/kafka_2.13-3.7.1.jar" ]; then
    mvn -B -q -f "$HERE/kafka/pom.xml" dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$LIB"
  fi
  rm -rf "$DIR"; mkdir -p "$DIR/data"
  cat > "$DIR/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
inter.broker.listener.name=PLAINTEXT
listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT
log.dirs=$DIR/data
num.partitions=1
offsets.topic.replication.factor=1
offsets.topic.num.partitions=4
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
  cat > "$DIR/log4j.properties" <<PROPS
log4j.rootLogger=INFO, file
log4j.appender.file=org.apache.log4j.FileAppender
log4j.appender.file.File=$DIR/server.log
log4j.appender.file.layout=org.apache.log4j.PatternLayout
log4j.appender.file.layout.ConversionPattern=[%d] %p %m (%c)%n
PROPS
  local jvm=(-Xms256m -Xmx1g -Dlog4j.configuration="file:$DIR/log4j.properties" -cp "$LIB/*")
  java "${jvm[@]}" kafka.tools.StorageTool format -t "$(java "${jvm[@]}" kafka.tools.StorageTool random-uuid)" \
    -c "$DIR/server.properties" > "$DIR/format.log" 2>&1
  nohup java "${jvm[@]}" kafka.Kafka "$DIR/server.properties" > "$DIR/kafka.out" 2>&1 &
  echo $! > "$PIDFILE"
  for _ in $(seq 1 120); do
    if grep -q "Kafka Server started" "$DIR/server.log" 2>/dev/null; then
      echo "kafka started on 127.0.0.1:9092 (pid $(cat "$PIDFILE"), dir $DIR)"; return 0
    fi
    running || { echo "kafka exited; see $DIR/kafka.out and $DIR/server.log" >&2; return 1; }
    sleep 0.5
  done
  echo "kafka did not start within 60 s; see $DIR/server.log" >&2
  return 1
}

stop() {
  if ! running; then echo "kafka not running"; return 0; fi
  local pid; pid=$(cat "$PIDFILE")
  kill "$pid"
  for _ in $(seq 1 60); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
  kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
  rm -f "$PIDFILE"
  echo "kafka stopped"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
