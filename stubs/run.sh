#!/usr/bin/env bash
# Starts the program here, with the stand-ins under stubs/ (see README.md).
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME="${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}"
bash stubs/setup.sh && bash stubs/start.sh
exec mvn -B -q spring-boot:run -Dspring-boot.run.arguments="--spring.config.additional-location=file:stubs/local.properties"
