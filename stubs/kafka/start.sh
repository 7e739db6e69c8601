#!/usr/bin/env bash
# Starts a real single-node Kafka broker (KRaft, no ZooKeeper) on localhost:9092 for the sidecar's
# pipeline-events channel and the engine stand-in's step records. The broker and its dependencies
# come from Maven Central (see pom.xml beside this file). Does nothing when 9092 already answers.
# Data and log live under KAFKA_HOME_DIR (default /tmp/pipeline-probe-kafka).
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
work="${KAFKA_HOME_DIR:-/tmp/pipeline-probe-kafka}"
java_home="$(ls -d /usr/lib/jvm/temurin-* | sort -V | tail -1)"

if (exec 3<>/dev/tcp/127.0.0.1/9092) 2>/dev/null; then
    echo "Kafka already listening on 9092"
    exit 0
fi
mkdir -p "$work"
if [ ! -d "$work/lib" ]; then
    mvn -q -B -f "$here/pom.xml" dependency:copy-dependencies -DoutputDirectory="$work/lib"
fi
cat > "$work/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@localhost:9093
listeners=PLAINTEXT://localhost:9092,CONTROLLER://localhost:9093
advertised.listeners=PLAINTEXT://localhost:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$work/data
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
num.partitions=1
auto.create.topics.enable=true
group.initial.rebalance.delay.ms=0
PROPS
cp="$work/lib/*"
if [ ! -f "$work/data/meta.properties" ]; then
    uuid="$("$java_home/bin/java" -cp "$cp" kafka.tools.StorageTool random-uuid 2>/dev/null)"
    "$java_home/bin/java" -cp "$cp" kafka.tools.StorageTool format -t "$uuid" -c "$work/server.properties" >/dev/null 2>&1
fi
nohup "$java_home/bin/java" -Xmx512m -cp "$cp" kafka.Kafka "$work/server.properties" > "$work/kafka.log" 2>&1 &
for _ in $(seq 1 60); do
    if (exec 3<>/dev/tcp/127.0.0.1/9092) 2>/dev/null; then
        echo "Kafka listening on 9092"
        exit 0
    fi
    sleep 1
done
echo "Kafka did not start; see $work/kafka.log" >&2
exit 1
