#!/usr/bin/env bash
# Installs what the tests and a run here need from outside the program (later issues add to it).
set -euo pipefail
cd "$(dirname "$0")/.."

# Modbus devices stand-in (issue 7): Debian's python3-pymodbus and socat (serial line on a pty)
if ! /usr/bin/python3 -c 'import pymodbus' 2>/dev/null || ! command -v socat >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq python3-pymodbus socat >/dev/null
fi
