#!/usr/bin/env bash
# Regenerates the stand-in server's TLS key pair (src/main/resources/tls/server.p12) and the
# trust store the run and the tests pass to the JVM (src/main/resources/tls/truststore.p12).
# Add a host to SAN when the app must reach another fixed https host through the stand-in.
set -euo pipefail
cd "$(dirname "$0")/src/main/resources/tls"
SAN="dns:content.farm.test,dns:*.farm.test,dns:update-api.example,dns:id.piano.io,dns:api.piano.io,dns:localhost,ip:127.0.0.1"
PASS=farmtest
rm -f server.p12 truststore.p12 server.crt
keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 36500 \
  -dname "CN=content.farm.test, O=Farm News stand-in" -ext "SAN=$SAN" \
  -keystore server.p12 -storetype PKCS12 -storepass "$PASS" -keypass "$PASS"
keytool -exportcert -alias stand-in -keystore server.p12 -storepass "$PASS" -file server.crt
keytool -importcert -noprompt -alias stand-in -file server.crt \
  -keystore truststore.p12 -storetype PKCS12 -storepass "$PASS"
rm -f server.crt
