#!/usr/bin/env bash
# STAND-IN: starts the symbol store (stubs/SymbolStore.java) on this machine, on the port of
# default.yaml's embrace.services.symbol-store.host. Usage: stubs/symbol-store.sh DIR APP=TOKEN...
# On first use it makes the store's own TLS key in DIR, and DIR/truststore.p12 (the JDK's CA
# certificates and the store's own, password changeit), which the app build's JVM takes as
# javax.net.ssl.trustStore. Mappings go to DIR/mappings.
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
    # The JDK's own CA certificates stay trusted, so the build still reaches Maven Central.
    java_home=$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')
    keytool -importkeystore -noprompt -srckeystore "$java_home/lib/security/cacerts" -srcstorepass changeit \
        -destkeystore "$dir/truststore.tmp" -deststoretype PKCS12 -deststorepass changeit > /dev/null 2>&1
    keytool -importcert -noprompt -keystore "$dir/truststore.tmp" -storetype PKCS12 -storepass changeit \
        -alias swazzler-symbol-store -file "$dir/server.crt"
    mv "$dir/truststore.tmp" "$dir/truststore.p12"
fi
exec java "$here/SymbolStore.java" "$port" "$dir/server.p12" changeit "$dir/mappings" "$@"
