#!/usr/bin/env bash
# Builds and starts the stand-in servers (StandInServers.java) on 127.0.0.1:443 and prints the JVM
# flags that point the app's server names at them (jdk.net.hosts.file) and trust their self-signed
# certificate (a trust store made here by keytool). Binding port 443 needs root or
# CAP_NET_BIND_SERVICE. Usage: stubs/servers/start.sh [RUN_DIR]   (default /tmp/mm-standin)
# Stop it with: kill $(cat RUN_DIR/server.pid)
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
RUN=${1:-/tmp/mm-standin}
PORT=${STANDIN_PORT:-443}
PASS=standin-pass
HOSTS="app.example billing.example www.feedback-host.example www.vendor.example www.photo-app.example"
JDK=$(ls -d /usr/lib/jvm/temurin-25-jdk-* 2>/dev/null | head -1)
JAVA=${JAVA:-${JDK:+$JDK/bin/}java}
JAVAC=${JAVAC:-${JDK:+$JDK/bin/}javac}
KEYTOOL=${KEYTOOL:-${JDK:+$JDK/bin/}keytool}
mkdir -p "$RUN/classes" "$RUN/data"

if [ ! -f "$RUN/server.p12" ]; then
  SAN=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)ip:127.0.0.1
  "$KEYTOOL" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=app.example, O=Stand-in servers" -ext "san=$SAN" \
    -keystore "$RUN/server.p12" -storetype PKCS12 -storepass "$PASS" -keypass "$PASS" >/dev/null 2>&1
  "$KEYTOOL" -exportcert -alias standin -keystore "$RUN/server.p12" -storepass "$PASS" -rfc -file "$RUN/server.crt" >/dev/null 2>&1
  rm -f "$RUN/truststore.p12"
  "$KEYTOOL" -importcert -noprompt -alias standin -file "$RUN/server.crt" \
    -keystore "$RUN/truststore.p12" -storetype PKCS12 -storepass "$PASS" >/dev/null 2>&1
fi
echo "127.0.0.1 $HOSTS" > "$RUN/hosts"

"$JAVAC" -nowarn -d "$RUN/classes" "$HERE/StandInServers.java"
if [ -f "$RUN/server.pid" ] && kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null; then
  kill "$(cat "$RUN/server.pid")"; sleep 1
fi
nohup "$JAVA" -cp "$RUN/classes" StandInServers "$RUN/data" "$RUN/server.p12" "$PASS" "$PORT" > "$RUN/server.log" 2>&1 &
echo $! > "$RUN/server.pid"
for i in $(seq 1 50); do grep -q listening "$RUN/server.log" 2>/dev/null && break; sleep 0.1; done
grep -q listening "$RUN/server.log" || { cat "$RUN/server.log" >&2; exit 1; }
echo "# stand-in servers: pid $(cat "$RUN/server.pid"), log $RUN/server.log, received requests in $RUN/data/received.jsonl"
echo "# JVM flags for the tests / launcher:"
echo "-Djdk.net.hosts.file=$RUN/hosts -Djavax.net.ssl.trustStore=$RUN/truststore.p12 -Djavax.net.ssl.trustStoreType=PKCS12 -Djavax.net.ssl.trustStorePassword=$PASS"
