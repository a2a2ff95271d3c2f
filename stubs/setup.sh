#!/usr/bin/env bash
# Installs what the tests and a run here need from outside the program.
set -euo pipefail
cd "$(dirname "$0")/.."

# Debian's packages, installed once for all that is missing: python3 and openssl (cloud gateway
# stand-in), mosquitto (MQTT broker), sudo, systemd (systemd-notify) and tzdata (host commands),
# python3-pymodbus, python3-serial-asyncio and socat (Modbus devices stand-in; pymodbus's server module
# imports serial and serial_asyncio, which Debian's pymodbus only recommends)
missing=()
for p in python3 openssl mosquitto mosquitto-clients sudo systemd tzdata python3-pymodbus python3-serial-asyncio socat; do
  dpkg-query -W -f='${db:Status-Status}' "$p" 2>/dev/null | grep -qx installed || missing+=("$p")
done
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends "${missing[@]}"
fi
# Host commands (issue 4): the helper scripts (src/main/scripts/ to /opt/lorlevik-logger/bin/),
# the stand-ins of stubs/host/ and a local APT repository holding lorlevik-logger 1.0 and 1.1
install -d /opt/lorlevik-logger/bin /opt/lorlevik-logger/data /var/lib/lorlevik-stubs
install -m 755 src/main/scripts/* /opt/lorlevik-logger/bin/
# systemd's programs cannot work here (no systemd running) and a real reboot must never run:
# a real program at a path the code calls is kept beside as <path>.distrib. systemd-run is only
# called by the scripts, through PATH, so its stand-in goes to /usr/local/bin.
for f in nmcli:/usr/bin/nmcli timedatectl:/usr/bin/timedatectl systemctl:/usr/bin/systemctl \
         reboot:/sbin/reboot systemd-run:/usr/local/bin/systemd-run; do
  dst=${f#*:}
  if [ -L "$dst" ] || { [ -e "$dst" ] && ! grep -q 'A stand-in of' "$dst"; }; then mv "$dst" "$dst.distrib"; fi
  install -m 755 "stubs/host/${f%%:*}" "$dst"
done
repo=/var/lib/lorlevik-stubs/apt
if [ ! -f "$repo/Packages" ]; then
  mkdir -p "$repo"
  for v in 1.0 1.1; do
    pkg=$(mktemp -d) && mkdir "$pkg/DEBIAN"
    printf 'Package: lorlevik-logger\nVersion: %s\nArchitecture: all\nMaintainer: dev <dev@lorlevik.local>\nDescription: empty package standing in for the logger in update tests here\n' "$v" >"$pkg/DEBIAN/control"
    dpkg-deb -b "$pkg" "$repo/lorlevik-logger_${v}_all.deb" >/dev/null && rm -rf "$pkg"
  done
  for deb in "$repo"/*.deb; do
    dpkg-deb -f "$deb"
    printf 'Filename: ./%s\nSize: %s\nSHA256: %s\n\n' "${deb##*/}" "$(stat -c %s "$deb")" "$(sha256sum <"$deb" | cut -d' ' -f1)"
  done >"$repo/Packages"
  gzip -9kn "$repo/Packages"
fi
echo "deb [trusted=yes] file:$repo ./" >/etc/apt/sources.list.d/lorlevik-logger.list
dpkg-query -W lorlevik-logger >/dev/null 2>&1 || dpkg -i "$repo/lorlevik-logger_1.0_all.deb" >/dev/null
