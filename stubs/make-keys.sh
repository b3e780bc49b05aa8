#!/usr/bin/env bash
# Stand-in keys for the stubs, made once per build folder: the TLS certificate that the service and
# update stand-ins present for service.example and updates.example (trusted through the JVM's
# trust store setting), and the certificate that signs the app when it runs here.
set -eu
dir="$1/stubs"; password="$2"
[[ -f $dir/trust.p12 ]] && exit 0
mkdir -p "$dir"
keytool -genkeypair -keystore "$dir/tls.p12" -storepass "$password" -alias tls -keyalg RSA -keysize 2048 \
    -dname "CN=service.example" -ext "SAN=dns:service.example,dns:updates.example" -validity 3650
keytool -exportcert -keystore "$dir/tls.p12" -storepass "$password" -alias tls -file "$dir/tls.cer"
keytool -genkeypair -keystore "$dir/app.p12" -storepass "$password" -alias app -keyalg RSA -keysize 2048 \
    -dname "CN=BelroRo stand-in signer" -validity 3650
keytool -importcert -noprompt -keystore "$dir/trust.p12" -storepass "$password" -alias tls -file "$dir/tls.cer"
