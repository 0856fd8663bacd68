#!/usr/bin/env bash
# The start command: builds and publishes the plugin, assembles the stand-in Android SDK, starts
# the stand-in symbol store and runs the example app's build (assembleRelease, or the tasks given).
set -euo pipefail
cd "$(dirname "$0")/.."
gradle publish androidSdk
echo "sdk.dir=$PWD/build/android-sdk" > example/local.properties

store=$PWD/build/symbol-store
mkdir -p "$store"
bash stubs/symbol-store.sh "$store" exmpl=0123456789abcdef0123456789abcdef > "$store/store.log" 2>&1 &
store_pid=$!
trap 'status=$?; kill $store_pid 2>/dev/null; wait $store_pid || true; exit $status' EXIT
until grep -q listening "$store/store.log"; do
    kill -0 $store_pid || { cat "$store/store.log"; exit 1; }
    sleep 1
done

gradle -p example \
    "-Dorg.gradle.jvmargs=-Djavax.net.ssl.trustStore=$store/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit" \
    "${@:-assembleRelease}"

cat <<EOT
Where to look:
  swazzled classes:   example/build/intermediates/transforms/swazzle/
  build-info.json:    example/build/intermediates/assets/release/ and the APK in example/build/outputs/apk/
  uploaded mappings:  $store/mappings/<app id>/<build id>/mapping.txt (requests in $store/store.log)
  smart rules:        example/embrace-swazzling-rules.json, after generateEmbraceSwazzlingRulesForRelease
EOT
