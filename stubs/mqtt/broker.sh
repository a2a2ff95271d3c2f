#!/usr/bin/env bash
# Stand-in of the cloud's MQTT broker, for runs and tests here: Debian's real mosquitto on 127.0.0.1
# with TLS only. Certificates (own CA, server cert for localhost and 127.0.0.1) are made with openssl
# on first start. Port 18883: username/password (a client cert is checked when sent); port 18884:
# client certificate only (CN = username). Client certs are accepted from the cloud replacement's CA
# (/tmp/lorlevik-stubs/cloud/ca.pem, when present) and from this CA.
# Usage: broker.sh [start|stop]; state and log in /tmp/lorlevik-stubs/mqtt/.
set -euo pipefail
D=/tmp/lorlevik-stubs/mqtt
CLOUD_CA=/tmp/lorlevik-stubs/cloud/ca.pem
USERNAME=lorlevik
PASSWORD=lorlevik-mqtt
mkdir -p "$D"
cd "$D"

running() { [ -f mosquitto.pid ] && kill -0 "$(cat mosquitto.pid)" 2>/dev/null; }

stop() {
  if running; then
    pid="$(cat mosquitto.pid)"
    kill "$pid"
    while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
  fi
  rm -f mosquitto.pid
}

if [ "${1:-start}" = stop ]; then stop; exit 0; fi

if [ ! -f server.pem ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=lorlevik stub MQTT CA" \
    -keyout ca.key -out ca.pem 2>/dev/null
  openssl req -newkey rsa:2048 -nodes -subj "/CN=localhost" -keyout server.key -out server.csr 2>/dev/null
  openssl x509 -req -in server.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 825 -out server.pem \
    -extfile <(printf 'subjectAltName=DNS:localhost,IP:127.0.0.1\nextendedKeyUsage=serverAuth\n') 2>/dev/null
fi
if [ ! -f passwd ]; then
  touch passwd && mosquitto_passwd -b passwd "$USERNAME" "$PASSWORD"
fi
bundle="$(cat ca.pem; [ -f "$CLOUD_CA" ] && cat "$CLOUD_CA" || true)"
# Already running with the same client CAs: nothing to do. A new cloud CA restarts it.
if running && [ "$bundle" = "$(cat client-cas.pem 2>/dev/null)" ]; then exit 0; fi
stop
printf '%s\n' "$bundle" > client-cas.pem

cat > mosquitto.conf <<CONF
per_listener_settings true
user root
persistence false
pid_file $D/mosquitto.pid
log_dest file $D/mosquitto.log

listener 18883 127.0.0.1
certfile $D/server.pem
keyfile $D/server.key
cafile $D/client-cas.pem
require_certificate false
password_file $D/passwd
allow_anonymous false

listener 18884 127.0.0.1
certfile $D/server.pem
keyfile $D/server.key
cafile $D/client-cas.pem
require_certificate true
use_identity_as_username true
allow_anonymous false
CONF

/usr/sbin/mosquitto -c mosquitto.conf -d
for _ in $(seq 50); do
  if (exec 3<>/dev/tcp/127.0.0.1/18883) 2>/dev/null; then exit 0; fi
  sleep 0.1
done
echo "mosquitto nie wystartował, zob. $D/mosquitto.log" >&2
exit 1
