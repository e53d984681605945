#!/usr/bin/env bash
# Run by Maven before the tests: makes the stand-in server's certificate (stubs/server/make-cert.sh)
# and, in target/standin, the files the test JVM is pointed at: a hosts file mapping the app's host
# names to 127.0.0.1, or to $STANDIN_HOST (another loopback address, so that two checkouts can test at
# once) (jdk.net.hosts.file) and a trust store holding the certificate
# (javax.net.ssl.trustStore).
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/server/make-cert.sh
out=target/standin
mkdir -p $out
echo "${STANDIN_HOST:-127.0.0.1} localhost api.chat.example updates.example calls.relay.example api.cloudhost.example" > $out/hosts
if [ ! -f $out/truststore.p12 ] || [ stubs/server/tls/cert.pem -nt $out/truststore.p12 ]; then
  rm -f $out/truststore.p12
  keytool -importcert -noprompt -alias standin -file stubs/server/tls/cert.pem \
    -keystore $out/truststore.p12 -storetype PKCS12 -storepass changeit >/dev/null
fi
