#!/usr/bin/env bash
# Starts or stops the real Apache Kafka broker (org.apache.kafka:kafka_2.13 from stubs/pom.xml) that
# the Kafka driver is run and tested against: one KRaft node on 127.0.0.1:9092 (controller 9093),
# set up by kafka-server.properties, its data in stubs/kafka-data/, log in stubs/kafka.log.
#   stubs/kafka.sh start   formats the storage once, starts the broker and waits until it answers
#   stubs/kafka.sh stop    stops the broker started here
set -euo pipefail
cd "$(dirname "$0")"

case "${1:-}" in
start)
    if [ -s kafka.pid ] && kill -0 "$(cat kafka.pid)" 2>/dev/null; then
        echo "Kafka already runs (pid $(cat kafka.pid))"
        exit 0
    fi
    CP="$(./classpath.sh)"
    if [ ! -f kafka-data/meta.properties ]; then
        java -cp "$CP" kafka.tools.StorageTool format -t "$(java -cp "$CP" kafka.tools.StorageTool random-uuid 2>/dev/null)" \
            -c kafka-server.properties >kafka.log 2>&1
    fi
    java -Xmx512m -cp "$CP" kafka.Kafka kafka-server.properties >>kafka.log 2>&1 &
    echo $! >kafka.pid
    # The broker answers once its port takes connections.
    for _ in $(seq 1 120); do
        if (exec 3<>/dev/tcp/127.0.0.1/9092) 2>/dev/null; then
            echo "Kafka listens on 127.0.0.1:9092 (pid $(cat kafka.pid), log stubs/kafka.log)"
            exit 0
        fi
        kill -0 "$(cat kafka.pid)" 2>/dev/null || { tail -20 kafka.log; echo "Kafka did not start" >&2; exit 1; }
        sleep 0.5
    done
    echo "Kafka does not answer on 127.0.0.1:9092, see stubs/kafka.log" >&2
    exit 1
    ;;
stop)
    if [ -s kafka.pid ]; then
        PID="$(cat kafka.pid)"
        kill "$PID" 2>/dev/null || true
        for _ in $(seq 1 60); do kill -0 "$PID" 2>/dev/null || break; sleep 0.5; done
        rm -f kafka.pid
        echo "Kafka stopped"
    fi
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
