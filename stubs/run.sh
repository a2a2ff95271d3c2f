#!/usr/bin/env bash
# Starts the program here, with the stand-ins under stubs/ (see README.md); extra arguments are
# passed to the program, e.g. --lorlevik.dnp3.enabled=true.
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME="${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}"
bash stubs/setup.sh && bash stubs/start.sh
mvn -B -q -DskipTests package
exec "$JAVA_HOME/bin/java" -jar target/lorlevik-logger-1.0.0.jar \
    --spring.config.additional-location=file:stubs/local.properties "$@"
