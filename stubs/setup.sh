#!/usr/bin/env bash
# Installs what the tests and a run here need from outside the program (later issues add to it).
set -euo pipefail
cd "$(dirname "$0")/.."

# MQTT broker (issue 6): Debian's mosquitto, started by stubs/mqtt/broker.sh
if [ ! -x /usr/sbin/mosquitto ] || ! command -v mosquitto_passwd >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mosquitto mosquitto-clients >/dev/null
fi
