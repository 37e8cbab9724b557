#!/usr/bin/env bash
# Starts or stops the MongoDB stand-in (MongoStandIn.java: mongo-java-server, in memory) that the
# Mongo driver is run against, on 127.0.0.1:${MONGO_PORT:-27017}; its log in stubs/mongo.log.
#   MONGO_PORT=27017 stubs/mongo.sh start   starts it and waits until it answers
#   stubs/mongo.sh stop                     stops the stand-in started here (its data goes with it)
set -euo pipefail
cd "$(dirname "$0")"
PORT="${MONGO_PORT:-27017}"

case "${1:-}" in
start)
    java -Dmongo.port="$PORT" -cp "$(./classpath.sh)" MongoStandIn.java >mongo.log 2>&1 &
    echo $! >mongo.pid
    for _ in $(seq 1 60); do
        if (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null; then
            echo "MongoDB stand-in listens on 127.0.0.1:$PORT (pid $(cat mongo.pid), log stubs/mongo.log)"
            exit 0
        fi
        kill -0 "$(cat mongo.pid)" 2>/dev/null || { cat mongo.log; echo "The stand-in did not start" >&2; exit 1; }
        sleep 0.5
    done
    echo "The stand-in does not answer on 127.0.0.1:$PORT, see stubs/mongo.log" >&2
    exit 1
    ;;
stop)
    if [ -s mongo.pid ]; then
        PID="$(cat mongo.pid)"
        kill "$PID" 2>/dev/null || true
        for _ in $(seq 1 20); do kill -0 "$PID" 2>/dev/null || break; sleep 0.5; done
        rm -f mongo.pid
    fi
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
