#!/usr/bin/env bash
# Starts the stand-ins for the outside servers on this machine, then the Dasu client pointed at
# them through settings: a hosts file (-Djdk.net.hosts.file) that maps the servers' names to
# loopback addresses, and a user.home of its own (default: stubs/run/home).
# Usage: bash stubs/start.sh        (from the project root; needs root for ports 53, 80 and 443)
set -euo pipefail
cd "$(dirname "$0")/.."
RUN=${DASU_RUN:-$PWD/stubs/run}
mkdir -p "$RUN/home" "$RUN/received"
if ! command -v xvfb-run >/dev/null || ! command -v traceroute >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq \
    xvfb xauth libgtk-3-0 libwebkit2gtk-4.1-0 iputils-ping traceroute >/dev/null
fi
[ -f target/classpath.txt ] && [ -z "${REBUILD:-}" ] || {
  mvn -B -q package -DskipTests
  mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
}
CP="target/classes:$(cat target/classpath.txt)"

# names the client contacts -> this machine (the report server has an address of its own,
# since the config server also listens on port 443)
cat > "$RUN/hosts" <<HOSTS
127.0.0.1 localhost $(hostname) config.research.example checkip.amazonaws.com www.google.com
127.0.0.2 reports.example
HOSTS

pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
java -cp "$CP" stubs.ReportServer 127.0.0.2 443 stubs/keys/reports.p12 "$RUN/received" & pids+=($!)
sleep 1

JAVA_OPTS=(-Djdk.net.hosts.file="$RUN/hosts" -Ddns.server=127.0.0.1 -Duser.home="$RUN/home")
if [ -z "${DISPLAY:-}" ]; then
  xvfb-run -a java "${JAVA_OPTS[@]}" -cp "$CP" edu.melvatix.dasu.Main "$@"
else
  java "${JAVA_OPTS[@]}" -cp "$CP" edu.melvatix.dasu.Main "$@"
fi
