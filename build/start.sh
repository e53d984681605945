#!/usr/bin/env bash
# The start: runs the stand-in server (stubs/server) in the background unless one already listens,
# then starts the app under Robolectric from its launcher (src/test/java/org/dalratra/AppStart.kt)
# and prints what its first screen shows. With a login and password of an account on the stand-in
# server it signs in through the login form and prints the inbox. The server keeps running.
# Usage: bash build/start.sh [login password]
set -euo pipefail
cd "$(dirname "$0")/.."
host=${STANDIN_HOST:-127.0.0.1}
up() { (exec 3<>"/dev/tcp/$host/443") 2>/dev/null; }
if ! up; then
  [ -d stubs/server/node_modules/ws ] || (cd stubs/server && npm ci --no-audit --no-fund)
  mkdir -p target
  STANDIN_HOST=$host nohup node stubs/server/server.js > target/server.log 2>&1 &
  for _ in $(seq 100); do up && break; sleep 0.2; done
  echo "stand-in server started on $host:443 (pid $!, log target/server.log)"
fi
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.login="${1:-}" -Dstart.password="${2:-}"
