#!/usr/bin/env bash
# STAND-IN: starts the symbol store (stubs/SymbolStore.java) on this machine, on the port of
# default.yaml's embrace.services.symbol-store.host. Usage: stubs/symbol-store.sh DIR APP=TOKEN...
# On first use it makes the store's own TLS key in DIR, and DIR/truststore.p12 (password
# changeit), which the app build's JVM takes as javax.net.ssl.trustStore. Mappings go to DIR/mappings.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=$1
shift
port=$(sed -n 's/^ *host: "localhost:\([0-9]*\)".*/\1/p' "$here/../src/main/resources/config/default.yaml")
mkdir -p "$dir"
if [ ! -f "$dir/truststore.p12" ]; then
    keytool -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -alias store \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext SAN=dns:localhost
    keytool -exportcert -keystore "$dir/server.p12" -storepass changeit -alias store -file "$dir/server.crt"
    keytool -importcert -noprompt -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit \
        -alias store -file "$dir/server.crt"
fi
exec java "$here/SymbolStore.java" "$port" "$dir/server.p12" changeit "$dir/mappings" "$@"
