#!/usr/bin/env bash
# Builds the app, starts the stand-in server and launches the launcher activity under Robolectric;
# prints what the screen shows and saves its picture to target/screen.png.
set -e
cd "$(dirname "$0")/.."
bash scripts/setup.sh
mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false | grep -E "(Screen|Shows|Picture): |ERROR|FAIL" || true
test -f target/screen.png
