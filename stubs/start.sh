#!/usr/bin/env bash
# Starts the stand-ins for the outside servers on this machine (stubs/src/main/java/stubs), then
# the Dasu client pointed at them through settings: a hosts file (-Djdk.net.hosts.file) mapping
# the servers' names to loopback addresses, -Ddns.server=127.0.0.1 for dnsjava, the config
# stand-in's certificate as trust store, and a user.home of its own.
# Usage (from anywhere; needs root for ports 53, 80 and 443):
#   bash stubs/start.sh                  client and stand-ins; Ctrl-C or "Quit Dasu" ends both
#   DASU_OFFER_VERSION=6.0 bash stubs/start.sh   the config stand-in offers UI/rules jar 6.0
#   DASU_RUN=<folder>  where the run lives (default stubs/run): home/, received/, config/, files/
#   DASU_STANDINS_ONLY=1  start only the stand-ins
set -euo pipefail
cd "$(dirname "$0")/.."
RUN=${DASU_RUN:-$PWD/stubs/run}
if ! command -v xvfb-run >/dev/null || ! command -v traceroute >/dev/null || ! command -v ping >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq \
    xvfb xauth libgtk-3-0 libwebkit2gtk-4.1-0 iputils-ping traceroute >/dev/null
fi
if [ ! -f target/classpath.txt ] || [ -n "${REBUILD:-}" ]; then
  mvn -B -q package -DskipTests
  mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
fi
CP="target/classes:$(cat target/classpath.txt)"

mkdir -p "$RUN/home" "$RUN/received" "$RUN/files"
rm -rf "$RUN/config" && cp -r stubs/data/config "$RUN/config"
cp target/stubs/*.jar stubs/data/files/* "$RUN/files/"
if [ -n "${DASU_OFFER_VERSION:-}" ]; then
  mkdir -p "$RUN/config/data/dasu/dyn_version"
  printf '{"dasu.inference.jar": "https://config.research.example/files/DasuUiRulesModules_%s.jar", "dasu.inference.version": %s}\n' \
    "$DASU_OFFER_VERSION" "$DASU_OFFER_VERSION" > "$RUN/config/data/dasu/dyn_version/beta.php.json"
fi

# the names the client contacts -> this machine (the report server has an address of its own,
# since the config server also listens on port 443)
cat > "$RUN/hosts" <<HOSTS
127.0.0.1 localhost $(hostname) config.research.example checkip.amazonaws.com www.google.com mlab-ns.appspot.com ndt.iupui.donar.measurement-lab.org video-lab.example pages.example
127.0.0.2 reports.example
HOSTS

java -cp "$CP" stubs.StandIns stubs "$RUN" > "$RUN/stand-ins.log" 2>&1 &
STANDINS=$!
trap 'kill $STANDINS 2>/dev/null || true' EXIT
for i in $(seq 50); do grep -q "stand-ins running" "$RUN/stand-ins.log" && break; sleep 0.2; done
grep -q "stand-ins running" "$RUN/stand-ins.log" || { cat "$RUN/stand-ins.log"; exit 1; }
if [ -n "${DASU_STANDINS_ONLY:-}" ]; then wait $STANDINS; fi

# the SWT browser (WebKitGTK) resolves names itself: it reaches the web stand-in as its proxy
export http_proxy=http://127.0.0.1:80 no_proxy=localhost,127.0.0.1
JAVA_OPTS=(-Djdk.net.hosts.file="$RUN/hosts" -Ddns.server=127.0.0.1 -Duser.home="$RUN/home"
  -Djavax.net.ssl.trustStore="$PWD/stubs/keys/config-trust.p12" -Djavax.net.ssl.trustStoreType=PKCS12
  -Djavax.net.ssl.trustStorePassword=standin)
if [ -z "${DISPLAY:-}" ]; then
  xvfb-run -a java "${JAVA_OPTS[@]}" -cp "$CP" edu.melvatix.dasu.Main "$@"
else
  java "${JAVA_OPTS[@]}" -cp "$CP" edu.melvatix.dasu.Main "$@"
fi
