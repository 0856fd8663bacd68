#!/usr/bin/env bash
# The start command: builds and publishes the plugin, assembles the stand-in Android SDK, starts
# the stand-in symbol store and runs the example app's build (assembleRelease, or the tasks given).
set -euo pipefail
cd "$(dirname "$0")/.."
gradle publish androidSdk
echo "sdk.dir=$PWD/build/android-sdk" > example/local.properties

store=$PWD/build/symbol-store
bash stubs/symbol-store.sh "$store" exmpl=0123456789abcdef0123456789abcdef &
store_pid=$!
trap 'status=$?; kill $store_pid 2>/dev/null; wait $store_pid || true; exit $status' EXIT
port=$(sed -n 's/^ *host: "localhost:\([0-9]*\)".*/\1/p' src/main/resources/config/default.yaml)
for _ in $(seq 60); do
    (exec 3<>"/dev/tcp/localhost/$port") 2>/dev/null && break
    sleep 1
done

gradle -p example \
    "-Dorg.gradle.jvmargs=-Djavax.net.ssl.trustStore=$store/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit" \
    "${@:-assembleRelease}"

cat <<EOT
Where to look:
  swazzled classes:   example/build/intermediates/transforms/swazzle/
  build-info.json:    example/build/intermediates/assets/release/ and the APK in example/build/outputs/apk/
  uploaded mappings:  $store/mappings/<app id>/<build id>/mapping.txt
  smart rules:        example/embrace-swazzling-rules.json, after generateEmbraceSwazzlingRulesForRelease
EOT
