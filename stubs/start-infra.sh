#!/usr/bin/env bash
# Starts the real services the sidecar and the stand-ins use on this machine: Redis (Debian's
# redis-server) on 6379, PostgreSQL (Debian's package) on 5432 with the `pipeline` role, and a
# Kafka broker on 9092. Each is left alone when it already runs. Installs nothing (.ci/run does).
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
if ! redis-cli ping >/dev/null 2>&1; then
    redis-server --daemonize yes --save '' --appendonly no >/dev/null
fi
"$here/postgres-setup.sh"
"$here/kafka/start.sh"
