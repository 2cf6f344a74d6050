#!/usr/bin/env bash
# Builds the app and runs every test under Robolectric against the stand-in server.
set -e
cd "$(dirname "$0")/.."
bash scripts/setup.sh
mvn -B --no-transfer-progress test "$@"
