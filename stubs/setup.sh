#!/usr/bin/env bash
# Installs what the tests and a run here need from outside the program (later issues add to it).
set -euo pipefail
cd "$(dirname "$0")/.."

# Cloud gateway stand-in (issue 5): Debian's python3 and the openssl CLI
command -v openssl >/dev/null && [ -x /usr/bin/python3 ] || { apt-get update -qq && apt-get install -y -qq python3 openssl; }
# MQTT broker (issue 6): Debian's mosquitto, started by stubs/mqtt/broker.sh
if [ ! -x /usr/sbin/mosquitto ] || ! command -v mosquitto_passwd >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mosquitto mosquitto-clients >/dev/null
fi
