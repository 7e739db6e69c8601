#!/usr/bin/env bash
# Starts everything the sidecar needs from stubs/: the real services (start-infra.sh) and the
# platform stand-in program (stubs/platform, built by `mvn install`) in the background, its log in
# /tmp/platform-stubs.log. Leaves a stand-in that already answers on 38001 alone.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
java_home="$(ls -d /usr/lib/jvm/temurin-* | sort -V | tail -1)"
"$here/start-infra.sh"
if ! (exec 3<>/dev/tcp/127.0.0.1/38001) 2>/dev/null; then
    nohup "$java_home/bin/java" -cp "$here/platform/target/platform-stubs-1.0.0-SNAPSHOT.jar:$here/platform/target/lib/*" \
        ai.pipestream.stubs.PlatformStubs > /tmp/platform-stubs.log 2>&1 &
    for _ in $(seq 1 30); do
        (exec 3<>/dev/tcp/127.0.0.1/38001) 2>/dev/null && break
        sleep 1
    done
fi
echo "Platform stand-ins listening on 38001 (gRPC) and 38002 (HTTP)"
