#!/usr/bin/env bash
# Builds and runs every test.
set -euo pipefail
cd "$(dirname "$0")"
# The Kafka tests run against the broker on 127.0.0.1:9092, stopped again whatever the result.
trap 'stubs/kafka.sh stop' EXIT
stubs/kafka.sh start
mvn -B test
