#!/usr/bin/env bash
# Stand-in for a MongoDB server, for tests: builds the launcher of the in-memory
# mongo-java-server and starts it in the background on 127.0.0.1:${1:-27017}, then waits until
# the port answers. Does nothing if the port already answers. Stop it with: kill "$(cat <dir>/target/server.pid)"
set -euo pipefail
dir="$(cd "$(dirname "$0")" && pwd)"
port="${1:-27017}"
up() { (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; }
if up; then echo "port $port already answers"; exit 0; fi
mvn -q -B -Dstyle.color=never -f "$dir/pom.xml" compile dependency:build-classpath -Dmdep.outputFile="$dir/target/cp.txt"
nohup java -cp "$dir/target/classes:$(cat "$dir/target/cp.txt")" stub.MongoStub "$port" \
    >"$dir/target/server.log" 2>&1 </dev/null &
echo $! >"$dir/target/server.pid"
for _ in $(seq 1 100); do up && exit 0; sleep 0.2; done
echo "MongoDB stand-in did not answer on port $port" >&2; cat "$dir/target/server.log" >&2; exit 1
