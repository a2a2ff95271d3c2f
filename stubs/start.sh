#!/usr/bin/env bash
# Starts the stand-in services under stubs/ in the background (each skipped when already running);
# their logs go to /tmp/lorlevik-stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p /tmp/lorlevik-stubs

# MQTT broker (issue 6); after the cloud replacement, whose CA it takes for client certs
bash stubs/mqtt/broker.sh
