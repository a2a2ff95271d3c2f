#!/usr/bin/env bash
# Starts the stand-in services under stubs/ in the background (each skipped when already running);
# their logs go to /tmp/lorlevik-stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p /tmp/lorlevik-stubs

# Cloud device gateway and certificate service (issue 5): stubs/cloud/gateway.py on 127.0.0.1:18080,
# state and CA (ca.pem) in /tmp/lorlevik-stubs/cloud/; before the MQTT broker, which trusts that CA
if ! (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null; then
  setsid /usr/bin/python3 stubs/cloud/gateway.py >>/tmp/lorlevik-stubs/cloud.log 2>&1 < /dev/null &
  for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null && break; sleep 0.2; done
  (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null || { tail -n 20 /tmp/lorlevik-stubs/cloud.log; exit 1; }
fi
# MQTT broker (issue 6); after the cloud replacement, whose CA it takes for client certs
bash stubs/mqtt/broker.sh
# Modbus devices stand-in (issue 7): 127.0.0.1:15020-15023 and /dev/lorlevik-rs485-sim (see stubs/modbus/devices.py)
if ! { [ -f /tmp/lorlevik-stubs/modbus.pid ] && kill -0 "$(cat /tmp/lorlevik-stubs/modbus.pid)" 2>/dev/null; }; then
  nohup /usr/bin/python3 stubs/modbus/devices.py >/tmp/lorlevik-stubs/modbus.log 2>&1 &
  echo $! >/tmp/lorlevik-stubs/modbus.pid
  for _ in $(seq 50); do grep -q ready /tmp/lorlevik-stubs/modbus.log && break; sleep 0.2; done
  grep -q ready /tmp/lorlevik-stubs/modbus.log || { tail -n 20 /tmp/lorlevik-stubs/modbus.log; exit 1; }
fi
