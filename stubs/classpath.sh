#!/usr/bin/env bash
# Prints the class path of the servers in stubs/pom.xml, resolving it again when the pom changed.
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -s target/classpath.txt ] || [ pom.xml -nt target/classpath.txt ]; then
    mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
fi
cat target/classpath.txt
