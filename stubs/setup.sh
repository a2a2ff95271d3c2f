#!/usr/bin/env bash
# Installs what the tests and a run here need from outside the program (later issues add to it).
set -euo pipefail
cd "$(dirname "$0")/.."
