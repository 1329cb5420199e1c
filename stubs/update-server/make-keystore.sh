#!/bin/sh
# TEST ONLY: creates a self-signed TLS key pair for the stand-in update server (UpdateServer.java).
# Never use these keys, or this server, for a real release host.
# usage: make-keystore.sh [JAVA_HOME-ish dir] [out dir] [password]
#   out dir defaults to <project root>/target/stub-tls (this script lives in stubs/update-server/);
#   password defaults to changeit.
# Produces <out>/stub-tls.p12 (PKCS12: private key + self-signed cert, SAN localhost/127.0.0.1),
#          <out>/stub-tls.crt (the certificate, PEM, e.g. for curl --cacert)
#      and <out>/stub-trust.p12 (PKCS12: the certificate only, as trustedCertEntry).
set -eu
here=$(cd "$(dirname "$0")" && pwd)
out=${2:-"$here/../../target/stub-tls"}
pw=${3:-changeit}
kt=""
for cand in "${1:-}" "${JAVA_HOME:-}"; do
    if [ -n "$cand" ] && [ -x "$cand/bin/keytool" ]; then kt="$cand/bin/keytool"; break; fi
done
[ -n "$kt" ] || kt=$(command -v keytool)
mkdir -p "$out"
# Idempotent: keep an existing pair (a server started earlier from target/ must keep matching
# what the tests trust); `mvn clean` makes a fresh one.
if [ -s "$out/stub-tls.p12" ] && [ -s "$out/stub-trust.p12" ]; then
    echo "make-keystore.sh: $out/stub-tls.p12 exists, keeping it"; exit 0
fi
rm -f "$out/stub-tls.p12" "$out/stub-trust.p12" "$out/stub-tls.crt"
set -x
"$kt" -genkeypair -noprompt -alias stub-tls -keyalg RSA -keysize 2048 -validity 3650 \
      -dname "CN=localhost" -ext "SAN=dns:localhost,ip:127.0.0.1" \
      -storetype PKCS12 -keystore "$out/stub-tls.p12" -storepass "$pw" -keypass "$pw"
"$kt" -exportcert -rfc -alias stub-tls -keystore "$out/stub-tls.p12" -storepass "$pw" -file "$out/stub-tls.crt"
"$kt" -importcert -noprompt -alias stub-tls -file "$out/stub-tls.crt" \
      -storetype PKCS12 -keystore "$out/stub-trust.p12" -storepass "$pw"
