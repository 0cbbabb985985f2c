#!/usr/bin/env bash
# Stand-in network setup: a hosts file that sends every name the stand-in server serves to
# 127.0.0.1, and a self-signed PKCS12 (with those names) plus the trust store that accepts it.
set -euo pipefail
out=$1
names="www.workbench.example workbench.example ggb123.cn www.ggb123.cn api.deepseek.com"
mkdir -p "$out"
: > "$out/hosts.new"
for n in $names; do echo "127.0.0.1 $n" >> "$out/hosts.new"; done
mv "$out/hosts.new" "$out/hosts"
[ -f "$out/trust.p12" ] && exit 0
san=$(for n in $names; do printf 'dns:%s,' "$n"; done)
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
  -ext "SAN=${san%,}" -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -alias stub -keystore "$out/server.p12" -storepass changeit -file "$out/stub.cer" >/dev/null 2>&1
keytool -importcert -noprompt -alias stub -file "$out/stub.cer" -keystore "$out/trust.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
